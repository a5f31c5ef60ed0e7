// Stand-in for GregTech CEu's com.gregtechceu.gtceu.api.recipe.StrictShapedRecipe: a shaped recipe that is
// never mirrored and, when it must match size, only fits a grid of exactly its own size.
package com.gregtechceu.gtceu.api.recipe;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.ShapedRecipe;
import net.minecraft.world.level.Level;
import org.jetbrains.annotations.Nullable;

public class StrictShapedRecipe extends ShapedRecipe {
    private final boolean matchSize;

    public StrictShapedRecipe(ResourceLocation id, int width, int height, List<Ingredient> ingredients,
                              ItemStack result, boolean matchSize) {
        super(id, width, height, ingredients, result);
        this.matchSize = matchSize;
    }

    public boolean isMatchSize() { return matchSize; }

    @Override public boolean matches(CraftingContainer container, @Nullable Level level) {
        if (matchSize && (m_44220_() != container.getWidth() || m_44221_() != container.getHeight())) return false;
        return matchesAnywhere(container, false);
    }
}
