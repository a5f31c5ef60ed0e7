/*
 * Adds to AE2's CPU logic the accessors CraftingLogicTransactionAccess asks for, and hands every
 * executeCrafting call first to CountedCraftingDispatch. The dispatcher receives the logic itself,
 * so it reaches the job, inventory and owner through these accessors. When it answers anything
 * other than NOT_HANDLED, that count becomes the method's result and AE2's own body does not run;
 * otherwise AE2 dispatches one push per execution as usual.
 */
package com.zaldavo.ae2craftingoptimizer.mixin;

import appeng.api.networking.energy.IEnergyService;
import appeng.crafting.execution.CraftingCpuLogic;
import appeng.crafting.execution.ExecutingCraftingJob;
import appeng.crafting.inv.ICraftingInventory;
import appeng.crafting.inv.ListCraftingInventory;
import appeng.me.cluster.implementations.CraftingCPUCluster;
import appeng.me.service.CraftingService;

import com.zaldavo.ae2craftingoptimizer.access.CraftingLogicTransactionAccess;
import com.zaldavo.ae2craftingoptimizer.optimization.CountedCraftingDispatch;

import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = CraftingCpuLogic.class, remap = false)
public abstract class CraftingCpuLogicCountedDispatchMixin implements CraftingLogicTransactionAccess {
    @Shadow @Final CraftingCPUCluster cluster;
    @Shadow @Final private ListCraftingInventory inventory;
    @Shadow private ExecutingCraftingJob job;

    @Override public Object aco$getExecutingJob() { return job; }

    @Override public ICraftingInventory aco$getCraftingInventory() { return inventory; }

    /**
     * The cast holds because CraftingCpuClusterOwnerMixin makes CraftingCPUCluster implement
     * Owner.
     */
    @Override public Owner aco$getCraftingOwner() { return (Owner) cluster; }

    /** Counted batches go first; AE2's own one push per execution runs only when they do not apply. */
    @Inject(method = "executeCrafting", at = @At("HEAD"), cancellable = true, require = 1)
    private void aco$countedDispatch(int maxPatterns, CraftingService service, IEnergyService energy, Level level,
                                     CallbackInfoReturnable<Integer> cir) {
        // The count returned is what callers of executeCrafting read as executions pushed, as the
        // tests assert with run().
        int pushed = CountedCraftingDispatch.execute(this, maxPatterns, service, energy, level);
        // Setting a return value on this cancellable injection also skips the original method
        // body.
        if (pushed != CountedCraftingDispatch.NOT_HANDLED) cir.setReturnValue(pushed);
    }
}
