/*
 * Hooks the end of every CraftAmountScreen constructor and turns on exact amounts for its
 * amountToCraft widget. The widget's class must implement ExactCraftAmountWidgetAccess for the
 * cast to succeed.
 */
package com.zaldavo.ae2craftingoptimizer.mixin;

import appeng.client.gui.me.crafting.CraftAmountScreen;
import appeng.client.gui.widgets.NumberEntryWidget;

import com.zaldavo.ae2craftingoptimizer.access.ExactCraftAmountWidgetAccess;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** The craft amount screen's widget takes exact amounts (expressions, no long limit) from the moment it is built. */
@Mixin(value = CraftAmountScreen.class, remap = false)
public abstract class CraftAmountScreenExactAmountMixin {
    @Shadow @Final private NumberEntryWidget amountToCraft;

    /**
     * RETURN runs after the constructor has built the widget; require = 1 makes a failed match an
     * error at load instead of a silently ignored hook.
     */
    @Inject(method = "<init>", at = @At("RETURN"), require = 1)
    private void aco$enableExactAmounts(CallbackInfo ci) {
        ((ExactCraftAmountWidgetAccess) amountToCraft).aco$enableExactCraftAmounts();
    }
}
