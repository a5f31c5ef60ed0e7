package com.zaldavo.ae2craftingoptimizer.mixin;

import com.zaldavo.ae2craftingoptimizer.access.CraftingTaskProgressAccess;

import java.math.BigInteger;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

/** The exact count is AE2's own counter read and written, so both paths always see the same executions left. */
@Mixin(targets = "appeng.crafting.execution.ExecutingCraftingJob$TaskProgress", remap = false)
public abstract class CraftingTaskProgressMixin implements CraftingTaskProgressAccess {
    @Shadow private long value;

    @Override public BigInteger aco$getExactTaskProgress() { return BigInteger.valueOf(value); }

    @Override public void aco$setExactTaskProgress(BigInteger remaining) { value = remaining.longValueExact(); }
}
