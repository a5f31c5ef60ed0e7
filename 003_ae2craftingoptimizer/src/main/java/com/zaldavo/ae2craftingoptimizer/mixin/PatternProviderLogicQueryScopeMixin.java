package com.zaldavo.ae2craftingoptimizer.mixin;

import appeng.api.crafting.IPatternDetails;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.GenericStack;
import appeng.api.stacks.KeyCounter;
import appeng.helpers.patternprovider.PatternProviderLogic;

import com.zaldavo.ae2craftingoptimizer.optimization.PatternTargetQueryScope;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Runs each push inside a target query scope naming the inputs being pushed and the keys still waiting to be sent, so
 * target lookups during the push skip storage wrappers of other key types. The scope closes on every exit, a throw
 * included: the hook runs the original push itself (the nested call passes straight through) and returns its answer.
 */
@Mixin(value = PatternProviderLogic.class, remap = false)
public abstract class PatternProviderLogicQueryScopeMixin {
    @Shadow @Final private List<GenericStack> sendList;
    @Unique private boolean aco$inPush;

    @Inject(method = "pushPattern", at = @At("HEAD"), cancellable = true, require = 1)
    private void aco$scopeTargetQueries(IPatternDetails pattern, KeyCounter[] inputs, CallbackInfoReturnable<Boolean> cir) {
        if (aco$inPush) return;
        Set<AEKey> waiting = new HashSet<>();
        for (GenericStack stack : sendList) waiting.add(stack.what());
        aco$inPush = true;
        try (PatternTargetQueryScope scope = PatternTargetQueryScope.open(inputs, waiting)) {
            cir.setReturnValue(((PatternProviderLogic) (Object) this).pushPattern(pattern, inputs));
        } finally {
            aco$inPush = false;
        }
    }
}
