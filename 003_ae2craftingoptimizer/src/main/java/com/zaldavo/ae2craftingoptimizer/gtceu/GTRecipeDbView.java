package com.zaldavo.ae2craftingoptimizer.gtceu;

import java.util.List;

public interface GTRecipeDbView {
    /** Moves on every newly accepted recipe and on every clear. */
    long aco$recipeRevision();

    List<?> aco$acceptedRecipes();
}
