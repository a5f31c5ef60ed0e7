// Stand-in for Minecraft's net.minecraft.world.item.crafting.CraftingRecipe: a recipe of the crafting table.
package net.minecraft.world.item.crafting;

import net.minecraft.core.NonNullList;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import org.jetbrains.annotations.Nullable;

public interface CraftingRecipe {
    /** Whether the items in the grid make this recipe. */
    boolean matches(CraftingContainer container, @Nullable Level level);

    /** getResultItem(registryAccess): a copy of the result. */
    ItemStack m_8043_(RegistryAccess registryAccess);

    /** getIngredients() */
    NonNullList<Ingredient> m_7527_();
}
