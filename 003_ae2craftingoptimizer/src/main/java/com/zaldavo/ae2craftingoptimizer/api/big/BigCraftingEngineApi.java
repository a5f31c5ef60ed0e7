/*
 * Public entry points for exact crafting counts: the largest supported amount, 2^65536 - 1 from
 * BigCountMath, and an exact view of a plan. The view exists only for a NativeVmPlan that carries
 * exact figures. Each of its methods delegates to that plan's exact record, so callers get
 * BigInteger figures that AE2's long-based plan cannot hold.
 */
package com.zaldavo.ae2craftingoptimizer.api.big;

import appeng.api.crafting.IPatternDetails;
import appeng.api.networking.crafting.ICraftingPlan;
import appeng.api.stacks.AEKey;

import com.jalbeno.addon.nativeengine.NativeVmPlan;
import com.zaldavo.ae2craftingoptimizer.engine.BigCountMath;

import java.math.BigInteger;
import java.util.Map;
import java.util.Optional;

public final class BigCraftingEngineApi {
    private BigCraftingEngineApi() {
    }

    public static BigInteger maximumSupportedAmount() { return BigCountMath.hardMaximumValue(); }

    /** The exact view of a plan the native engine made; empty for any other plan. */
    public static Optional<BigIntegerCraftingPlanView> inspectBigIntegerPlan(ICraftingPlan plan) {
        // Any other plan type, or a native plan whose exact() is null, gives an empty Optional
        // rather than a partial view.
        if (!(plan instanceof NativeVmPlan nativePlan) || nativePlan.exact() == null) return Optional.empty();
        // The record is read once and captured, so every later call on the view answers from this
        // same record.
        NativeVmPlan.Exact exact = nativePlan.exact();
        return Optional.of(new BigIntegerCraftingPlanView() {
            @Override public boolean simulation() { return exact.simulation(); }
            @Override public BigInteger exactRequestedAmount() { return exact.exactRequestedAmount(); }
            @Override public BigInteger exactBytes() { return exact.exactBytes(); }
            @Override public Map<IPatternDetails, BigInteger> patternTimes() { return exact.patternTimes(); }
            @Override public Map<AEKey, BigInteger> usedItems() { return exact.usedItems(); }
            @Override public Map<AEKey, BigInteger> missingItems() { return exact.missingItems(); }
        });
    }
}
