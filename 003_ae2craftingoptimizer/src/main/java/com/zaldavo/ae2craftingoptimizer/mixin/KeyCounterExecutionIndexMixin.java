/*
 * Adds a fast path to the key counter's sub-index lookup that is active only while counted
 * processing transfers are enabled.
 */
package com.zaldavo.ae2craftingoptimizer.mixin;

import appeng.api.stacks.AEFluidKey;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.KeyCounter;

import com.zaldavo.ae2craftingoptimizer.config.ACOConfig;

import it.unimi.dsi.fastutil.objects.Reference2ObjectMap;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * For plain item and fluid keys, returns the already existing sub-index stored
 * under the key's primary key instead of running getSubIndex.
 */
@Mixin(value = KeyCounter.class, remap = false)
public class KeyCounterExecutionIndexMixin {
    @Shadow @Final private Reference2ObjectMap<Object, ?> lists;

    @Inject(method = "getSubIndex", at = @At("HEAD"), cancellable = true, require = 1)
    private void aco$reuseNativeExecutionIndex(AEKey key, CallbackInfoReturnable<Object> cir) {
        // The exact class comparison excludes subclasses of the item and fluid key types, so those
        // keys fall through to the original method.
        if (key.getClass() != AEItemKey.class && key.getClass() != AEFluidKey.class) return;
        if (!ACOConfig.enableCountedProcessingTransfers()) return;
        // When nothing is stored under the primary key yet, no value is set and the original
        // getSubIndex handles the key.
        Object existing = lists.get(key.getPrimaryKey());
        if (existing != null) cir.setReturnValue(existing);
    }
}
