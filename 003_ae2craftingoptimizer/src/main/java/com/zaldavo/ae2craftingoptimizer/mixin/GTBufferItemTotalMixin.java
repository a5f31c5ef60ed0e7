/*
 * Replaces the item handler's total content amount with the item total that its buffer slot
 * reports, but only when counted processing transfers are enabled and the slot implements
 * SharedPatternBufferAmounts.
 */
package com.zaldavo.ae2craftingoptimizer.mixin;

import com.gregtechceu.gtceu.integration.ae2.machine.MEPatternBufferPartMachine;
import com.zaldavo.ae2craftingoptimizer.access.SharedPatternBufferAmounts;
import com.zaldavo.ae2craftingoptimizer.config.ACOConfig;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(
    targets = "com.gregtechceu.gtceu.integration.ae2.machine.trait.InternalSlotRecipeHandler$SlotItemRecipeHandler",
    remap = false
)
public class GTBufferItemTotalMixin {
    @Shadow @Final private MEPatternBufferPartMachine.InternalSlot slot;

    @Inject(method = "getTotalContentAmount", at = @At("HEAD"), cancellable = true, require = 1)
    private void aco$sharedItemTotal(CallbackInfoReturnable<Double> cir) {
        // Setting a return value at the head cancels the original method. If either condition
        // fails, nothing is set and the handler's own total is computed as before.
        if (ACOConfig.enableCountedProcessingTransfers()
                && slot instanceof SharedPatternBufferAmounts amounts) {
            cir.setReturnValue(amounts.aco$totalItemAmount());
        }
    }
}
