// Stand-in for GregTech CEu's com.gregtechceu.gtceu.api.recipe.lookup.RecipeDB: the recipe lookup of a recipe type,
// from a list of ingredients to the recipe made from them. One recipe may be reachable from several lists.
package com.gregtechceu.gtceu.api.recipe.lookup;

import com.gregtechceu.gtceu.api.recipe.GTRecipe;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

public class RecipeDB {
    private final Map<List<?>, GTRecipe> recipes = new HashMap<>();

    /** Makes the recipe reachable from these ingredients; false (and nothing changes) when they already lead to one. */
    public boolean add(GTRecipe recipe, List<?> ingredients) { return recipes.putIfAbsent(List.copyOf(ingredients), recipe) == null; }

    public @Nullable GTRecipe find(List<?> ingredients) { return recipes.get(ingredients); }

    public void clear() { recipes.clear(); }
}
