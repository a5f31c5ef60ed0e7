/*
 * Exposes AE2's executing job's tasks map and waitingFor inventory, both its own final fields, so
 * code outside AE2 can read and change the live task progress and the outputs expected back.
 */
package com.zaldavo.ae2craftingoptimizer.mixin;

import appeng.api.crafting.IPatternDetails;
import appeng.crafting.execution.ExecutingCraftingJob;
import appeng.crafting.inv.ICraftingInventory;
import appeng.crafting.inv.ListCraftingInventory;

import com.zaldavo.ae2craftingoptimizer.access.CraftingJobTransactionAccess;

import java.util.Map;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

@Mixin(value = ExecutingCraftingJob.class, remap = false)
public abstract class ExecutingCraftingJobTransactionMixin implements CraftingJobTransactionAccess {
    /** The values are AE2's package-private TaskProgress; the field's descriptor is the raw Map either way. */
    @Shadow @Final private Map<IPatternDetails, Object> tasks;
    /**
     * Holds the outputs expected back from pushed executions; the tests read plate and steel
     * amounts here.
     */
    @Shadow @Final private ListCraftingInventory waitingFor;

    /**
     * The map itself, not a copy made here: removing an entry ends that task, as the alloy test's
     * containsKey check shows.
     */
    @Override public Map<IPatternDetails, Object> aco$getTasks() { return tasks; }

    @Override public ICraftingInventory aco$getWaitingFor() { return waitingFor; }
}
