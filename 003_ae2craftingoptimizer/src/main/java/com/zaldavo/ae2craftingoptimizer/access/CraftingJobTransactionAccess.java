/*
 * Exposes an executing crafting job's live task map and waiting-for inventory;
 * ExecutingCraftingJobTransactionMixin implements it on AE2's job.
 */
package com.zaldavo.ae2craftingoptimizer.access;

import appeng.api.crafting.IPatternDetails;
import appeng.crafting.inv.ICraftingInventory;

import java.util.Map;

public interface CraftingJobTransactionAccess {
    /** The job's live task map. */
    Map<IPatternDetails, Object> aco$getTasks();

    ICraftingInventory aco$getWaitingFor();
}
