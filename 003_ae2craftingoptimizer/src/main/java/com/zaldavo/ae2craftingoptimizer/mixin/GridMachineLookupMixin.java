/*
 * Caches the grid's machine sets per machine class. At its head, getMachines returns a remembered
 * set when one exists; at its return, it stores the computed set. Both steps run only while
 * counted processing transfers are enabled. Each put into or remove from the grid's multimap
 * during add and remove invalidates the cache, so a cached set does not outlive a change in grid
 * membership.
 */
package com.zaldavo.ae2craftingoptimizer.mixin;

import appeng.me.Grid;

import com.google.common.collect.SetMultimap;
import com.zaldavo.ae2craftingoptimizer.config.ACOConfig;
import com.zaldavo.ae2craftingoptimizer.optimization.GridMachineLookup;

import java.util.Set;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = Grid.class, remap = false)
public class GridMachineLookupMixin {
    @Unique private final GridMachineLookup aco$machineOwners =
            new GridMachineLookup();

    @Inject(method = "getMachines", at = @At("HEAD"), cancellable = true, require = 1)
    private void aco$reuseMachineOwners(Class<?> machineClass,
                                        CallbackInfoReturnable<Set<?>> cir) {
        // The lookup field is checked before each use because code reached before the instance
        // field initializer runs would see it unset.
        if (aco$machineOwners == null) return;
        if (!ACOConfig.enableCountedProcessingTransfers()) return;
        Set<?> cached = aco$machineOwners.cached(machineClass);
        // A null from cached means there is no entry, so the original lookup runs and the return
        // hook stores its result.
        if (cached != null) cir.setReturnValue(cached);
    }

    @Inject(method = "getMachines", at = @At("RETURN"), require = 1)
    private void aco$rememberMachineOwners(Class<?> machineClass,
                                           CallbackInfoReturnable<Set<?>> cir) {
        if (aco$machineOwners != null
                && ACOConfig.enableCountedProcessingTransfers()) {
            aco$machineOwners.remember(machineClass, cir.getReturnValue());
        }
    }

    @Redirect(
        method = "add",
        at = @At(
            value = "INVOKE",
            target = "Lcom/google/common/collect/SetMultimap;put(Ljava/lang/Object;Ljava/lang/Object;)Z"
        ),
        require = 1
    )
    private boolean aco$invalidateAddedOwner(SetMultimap<Object, Object> map,
                                             Object key, Object value) {
        // The cache is invalidated both before and after the put, with the second call in finally.
        // This drops any entry cached while the put runs, even if the put throws.
        if (aco$machineOwners != null) aco$machineOwners.invalidate();
        try {
            return map.put(key, value);
        } finally {
            if (aco$machineOwners != null) aco$machineOwners.invalidate();
        }
    }

    @Redirect(
        method = "remove",
        at = @At(
            value = "INVOKE",
            target = "Lcom/google/common/collect/SetMultimap;remove(Ljava/lang/Object;Ljava/lang/Object;)Z"
        ),
        require = 1
    )
    private boolean aco$invalidateRemovedOwner(SetMultimap<Object, Object> map,
                                               Object key, Object value) {
        if (aco$machineOwners != null) aco$machineOwners.invalidate();
        try {
            // Same invalidate-before-and-after rule as for add, here around removal of an owner.
            return map.remove(key, value);
        } finally {
            if (aco$machineOwners != null) aco$machineOwners.invalidate();
        }
    }
}
