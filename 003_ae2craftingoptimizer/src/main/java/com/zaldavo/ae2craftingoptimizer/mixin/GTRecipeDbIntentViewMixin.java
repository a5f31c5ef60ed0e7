/*
 * Records which recipes the recipe database accepted and keeps a revision counter that changes
 * whenever that record grows or the database is cleared. Callers can compare revisions to tell
 * whether a list taken from aco$acceptedRecipes is out of date.
 */
package com.zaldavo.ae2craftingoptimizer.mixin;

import com.gregtechceu.gtceu.api.recipe.GTRecipe;
import com.zaldavo.ae2craftingoptimizer.gtceu.GTRecipeDbView;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(
    targets = "com.gregtechceu.gtceu.api.recipe.lookup.RecipeDB",
    remap = false
)
public abstract class GTRecipeDbIntentViewMixin implements GTRecipeDbView {
    /**
     * The set compares recipes by identity, so two equal but distinct recipe objects are both
     * kept.
     */
    @Unique private final Set<GTRecipe> aco$recipes =
            Collections.newSetFromMap(new IdentityHashMap<>());
    @Unique private long aco$revision;

    @Inject(method = "add", at = @At("RETURN"), require = 1)
    private void aco$accepted(GTRecipe recipe, List<?> ingredients,
                              CallbackInfoReturnable<Boolean> cir) {
        // Only a true return from add counts, and adding the same object again leaves the revision
        // unchanged.
        if (cir.getReturnValueZ() && aco$recipes.add(recipe)) aco$revision += 1L;
    }

    @Inject(method = "clear", at = @At("RETURN"), require = 1)
    private void aco$cleared(CallbackInfo ci) {
        aco$recipes.clear();
        aco$revision += 1L;
    }

    @Override public long aco$recipeRevision() { return aco$revision; }

    @Override public List<?> aco$acceptedRecipes() { return List.copyOf(aco$recipes); }
}
