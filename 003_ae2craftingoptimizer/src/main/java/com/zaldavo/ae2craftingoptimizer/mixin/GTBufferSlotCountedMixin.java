/*
 * Makes a GregTech ME pattern buffer's internal slot a counted target. It reports how many
 * executions its long item and fluid amounts can still take, totals those amounts as doubles, and
 * routes pushPattern's input transfer through GTCountedInputPush.toSlot. @Pseudo lets the target
 * be named by string without the GregTech class on the compile classpath.
 */
package com.zaldavo.ae2craftingoptimizer.mixin;

import appeng.api.crafting.IPatternDetails;
import appeng.api.stacks.AEFluidKey;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.KeyCounter;

import com.zaldavo.ae2craftingoptimizer.access.CountedPatternBufferSlot;
import com.zaldavo.ae2craftingoptimizer.access.SharedPatternBufferAmounts;
import com.zaldavo.ae2craftingoptimizer.optimization.GTCountedInputPush;

import it.unimi.dsi.fastutil.objects.Object2LongOpenHashMap;

import java.math.BigInteger;
import java.util.Map;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Pseudo
@Mixin(
    targets = "com.gregtechceu.gtceu.integration.ae2.machine.MEPatternBufferPartMachine$InternalSlot",
    remap = false
)
public abstract class GTBufferSlotCountedMixin implements CountedPatternBufferSlot, SharedPatternBufferAmounts {
    @Shadow @Final private Object2LongOpenHashMap<AEItemKey> itemInventory;
    @Shadow @Final private Object2LongOpenHashMap<AEFluidKey> fluidInventory;

    /** Whole executions whose inputs the slot's long amounts can still hold, at most offered; -1 for other key types. */
    @Override
    public long aco$countedHeadroom(Map<AEKey, BigInteger> singleInputs, long offered) {
        // Starting from offered means the answer never exceeds offered, and an empty input map
        // answers offered.
        long headroom = offered;
        for (Map.Entry<AEKey, BigInteger> input : singleInputs.entrySet()) {
            long held;
            // Items and fluids are read from their own maps; a key the slot does not hold reads as
            // fastutil's default return value of 0.
            if (input.getKey() instanceof AEItemKey item) held = itemInventory.getLong(item);
            else if (input.getKey() instanceof AEFluidKey fluid) held = fluidInventory.getLong(fluid);
            else return -1L;
            // Worked example from the tests: iron held Long.MAX_VALUE - 5 and 2 per execution
            // gives 5 / 2 = 2, water held 3e9 and 1000 per execution gives a far larger figure, so
            // 2 executions fit. BigInteger keeps the per-execution amount from overflowing, and
            // the min keeps the result within a long.
            headroom = BigInteger.valueOf(Long.MAX_VALUE - held).divide(input.getValue()).min(BigInteger.valueOf(headroom)).longValue();
        }
        return headroom;
    }

    @Override public double aco$totalFluidAmount() { return total(fluidInventory); }

    @Override public double aco$totalItemAmount() { return total(itemInventory); }

    /**
     * Summed as double, so totals beyond int and long stay in range, such as 3,000,000,000 + 2000
     * water in the tests.
     */
    private static double total(Object2LongOpenHashMap<?> amounts) {
        double total = 0;
        for (long amount : amounts.values()) total += amount;
        return total;
    }

    /** A counted batch reaches the slot key by key as held (GTCountedInputPush.toSlot), not as one execution's pattern. */
    @Redirect(method = "pushPattern", require = 1, at = @At(value = "INVOKE",
            target = "Lappeng/api/crafting/IPatternDetails;pushInputsToExternalInventory([Lappeng/api/stacks/KeyCounter;Lappeng/api/crafting/IPatternDetails$PatternInputSink;)V"))
    private void aco$countedToSlot(IPatternDetails pattern, KeyCounter[] inputs, IPatternDetails.PatternInputSink sink) {
        // The inputs here hold the whole batch, every execution's amounts already multiplied,
        // rather than one execution's.
        GTCountedInputPush.toSlot(pattern, inputs, sink);
    }
}
