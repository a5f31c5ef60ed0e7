// Stand-in for GregTech CEu's com.gregtechceu.gtceu.api.recipe.lookup.RecipeDB: the recipe lookup of a recipe type.
package com.gregtechceu.gtceu.api.recipe.lookup;

import com.gregtechceu.gtceu.api.recipe.GTRecipe;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RecipeDB {
    private final Map<GTRecipe, List<?>> recipes = new LinkedHashMap<>();

    /** Adds the recipe under its ingredients; false when it was already there. */
    public boolean add(GTRecipe recipe, List<?> ingredients) { return recipes.putIfAbsent(recipe, List.copyOf(ingredients)) == null; }

    public void clear() { recipes.clear(); }
}
