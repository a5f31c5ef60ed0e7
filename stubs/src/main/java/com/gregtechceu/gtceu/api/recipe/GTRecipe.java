// Stand-in for GregTech CEu's com.gregtechceu.gtceu.api.recipe.GTRecipe: a machine recipe (a type only here).
package com.gregtechceu.gtceu.api.recipe;

import net.minecraft.resources.ResourceLocation;

public class GTRecipe {
    public final ResourceLocation id;

    public GTRecipe(ResourceLocation id) { this.id = id; }
}
