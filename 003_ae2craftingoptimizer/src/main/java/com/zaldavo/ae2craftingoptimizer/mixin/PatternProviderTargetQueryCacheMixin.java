/*
 * Mixin into the AE2 pattern provider target cache that avoids building storage wrappers a query
 * does not need. At the head of find it binds this cache to PatternTargetQueryScope. Each
 * createWrapper call inside find is then routed through the redirect, which asks the scope whether
 * this strategy is needed. The bind has to run first, because the check uses the same cache
 * instance as its key. When a strategy is not needed, null is returned in place of the wrapper.
 */
package com.zaldavo.ae2craftingoptimizer.mixin;

import appeng.api.behaviors.ExternalStorageStrategy;
import appeng.api.stacks.AEKeyType;
import appeng.api.storage.MEStorage;

import com.zaldavo.ae2craftingoptimizer.optimization.PatternTargetQueryScope;

import java.util.Map;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Skips creating storage wrappers for key types the current target query does not need. */
@Mixin(targets = "appeng.helpers.patternprovider.PatternProviderTargetCache", remap = false)
public abstract class PatternProviderTargetQueryCacheMixin {
    /**
     * The cache's own key-type-to-strategy map is passed to the scope check so the scope can
     * relate the current strategy to its key type.
     */
    @Shadow
    @Final
    private Map<AEKeyType, ExternalStorageStrategy> strategies;
    /**
     * require = 1 makes mixin application fail outright if find has no HEAD to inject at.
     */
    @Inject(method = "find", at = @At("HEAD"), require = 1)
    private void aco$bindQuery(CallbackInfoReturnable<Object> callback) {
        PatternTargetQueryScope.bind(this);
    }
    /**
     * The redirect replaces every createWrapper invocation in find, and require = 1 fails loading
     * if none is matched.
     */
    @Redirect(method = "find", at = @At(value = "INVOKE", target = "Lappeng/api/behaviors/ExternalStorageStrategy;createWrapper(ZLjava/lang/Runnable;)Lappeng/api/storage/MEStorage;"), require = 1)
    private MEStorage aco$skipUnrequestedType(ExternalStorageStrategy strategy, boolean extractableOnly,
            Runnable invalidationListener) {
        // When the strategy is needed, the original arguments are forwarded unchanged.
        return PatternTargetQueryScope.needs(this, strategies, strategy)
                ? strategy.createWrapper(extractableOnly, invalidationListener)
                : null;
    }
}
