/*
 * Lets AE2's crafting CPU cluster act as the Owner of its logic by forwarding
 * aco$markCraftingOwnerDirty to the cluster's own markDirty.
 */
package com.zaldavo.ae2craftingoptimizer.mixin;

import appeng.me.cluster.implementations.CraftingCPUCluster;

import com.zaldavo.ae2craftingoptimizer.access.CraftingLogicTransactionAccess;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

@Mixin(value = CraftingCPUCluster.class, remap = false)
public abstract class CraftingCpuClusterOwnerMixin implements CraftingLogicTransactionAccess.Owner {
    @Shadow public abstract void markDirty();

    @Override public void aco$markCraftingOwnerDirty() { markDirty(); }
}
