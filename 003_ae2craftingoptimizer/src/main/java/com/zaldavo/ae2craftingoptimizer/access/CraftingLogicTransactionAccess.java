/*
 * Exposes a crafting CPU logic's current job, inventory and owner; the owner only forwards a dirty
 * mark.
 */
package com.zaldavo.ae2craftingoptimizer.access;

import appeng.crafting.inv.ICraftingInventory;

public interface CraftingLogicTransactionAccess {
    Object aco$getExecutingJob();

    ICraftingInventory aco$getCraftingInventory();

    Owner aco$getCraftingOwner();

    interface Owner {
        void aco$markCraftingOwnerDirty();
    }
}
