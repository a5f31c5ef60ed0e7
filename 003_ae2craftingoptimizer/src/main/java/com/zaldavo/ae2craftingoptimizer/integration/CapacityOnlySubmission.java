/*
 * Reads a crafting CPU's storage capacity as an exact BigInteger, then turns a big-capacity plan
 * into a native CraftingPlan only if it fits that capacity and is complete. Capacity comes from
 * reflective exact getters when the CPU's class has one, else from the native long. executionPlan
 * takes a capacity like the one availableCapacity returns.
 */
package com.zaldavo.ae2craftingoptimizer.integration;

import appeng.api.stacks.AEKey;
import appeng.api.stacks.KeyCounter;
import appeng.crafting.CraftingPlan;

import com.zaldavo.ae2craftingoptimizer.engine.BigCapacityCraftingPlan;

import it.unimi.dsi.fastutil.objects.Object2LongMap;

import java.lang.reflect.InvocationTargetException;
import java.math.BigInteger;
import java.util.Map;
import java.util.Objects;

public final class CapacityOnlySubmission {
    private CapacityOnlySubmission() {
    }

    public static BigInteger availableCapacity(Object cpu, long nativeCapacity) {
        Objects.requireNonNull(cpu, "cpu");
        // Getters are tried in order. The first one present decides the result: if it returns
        // null, a non-BigInteger or a negative value, this throws instead of trying the next
        // getter.
        for (var getterName : new String[] {
                "ccb$getExactStorageCapacity",
                "insaneae$exactStorageCapacity",
        }) {
            try {
                var result = cpu.getClass().getMethod(getterName).invoke(cpu);
                if (result instanceof BigInteger exact && exact.signum() >= 0) {
                    return exact;
                }
                throw new IllegalStateException("Invalid exact CPU capacity from " + getterName);
            } catch (NoSuchMethodException notInstalled) {
                // Getter not present on this CPU; try the next one.
            } catch (IllegalAccessException | InvocationTargetException failure) {
                throw new IllegalStateException("Cannot read exact CPU capacity from " + getterName, failure);
            }
        }
        // Reached only when the CPU's class has neither getter.
        if (nativeCapacity < 0L) {
            throw new IllegalStateException("Negative native CPU capacity");
        }
        return BigInteger.valueOf(nativeCapacity);
    }

    public static CraftingPlan executionPlan(BigCapacityCraftingPlan plan, BigInteger capacity) {
        // The check uses exactBytes, not the long bytes. For example, exactBytes 10 against
        // capacity 9 is rejected.
        if (capacity.signum() < 0 || plan.exactBytes().compareTo(capacity) > 0) {
            throw new IllegalArgumentException("Insufficient exact CPU capacity");
        }
        if (plan.simulation() || plan.finalOutput().amount() <= 0L) {
            throw new IllegalArgumentException("Incomplete capacity-only plan");
        }
        for (var missing : plan.missingItems()) {
            if (missing.getLongValue() != 0L) {
                throw new IllegalArgumentException("Capacity-only plan still has missing items");
            }
        }
        for (var count : plan.patternTimes().values()) {
            if (count <= 0L) {
                throw new IllegalArgumentException("Invalid native pattern count");
            }
        }
        // The native plan keeps the long byte count and is marked as not a simulation. Its
        // missing-items counter is empty because the loop above proved every missing count is
        // zero.
        return new CraftingPlan(
                plan.finalOutput(),
                plan.bytes(),
                false,
                plan.multiplePaths(),
                copy(plan.usedItems()),
                copy(plan.emittedItems()),
                new KeyCounter(),
                Map.copyOf(plan.patternTimes()));
    }

    /**
     * Copies each entry into a fresh counter and rejects any negative count.
     */
    private static KeyCounter copy(KeyCounter source) {
        var copy = new KeyCounter();
        for (Object2LongMap.Entry<AEKey> entry : source) {
            if (entry.getLongValue() < 0L) {
                throw new IllegalArgumentException("Negative native item count");
            }
            copy.add(entry.getKey(), entry.getLongValue());
        }
        return copy;
    }
}
