// Stand-in for Minecraft's net.minecraft.world.item.crafting.ShapelessRecipe: ingredients in any cells, each used once.
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.NonNullList;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import org.jetbrains.annotations.Nullable;

public class ShapelessRecipe implements CraftingRecipe {
    private final ResourceLocation id;
    private final ItemStack result;
    private final NonNullList<Ingredient> ingredients;

    public ShapelessRecipe(ResourceLocation id, ItemStack result, List<Ingredient> ingredients) {
        this.id = id;
        this.result = result.copy();
        this.ingredients = NonNullList.copyOf(ingredients);
    }

    public ResourceLocation getId() { return id; }
    /**
     * Returns a fresh copy here, while Minecraft's ShapelessRecipe returns its own result stack,
     * which callers there must copy before changing.
     */
    @Override public ItemStack m_8043_(RegistryAccess registryAccess) { return result.copy(); }
    @Override public NonNullList<Ingredient> m_7527_() { return ingredients; }

    /** The filled cells and the ingredients must pair up one to one. */
    @Override public boolean matches(CraftingContainer container, @Nullable Level level) {
        List<ItemStack> filled = new ArrayList<>();
        for (int slot = 0; slot < container.m_6643_(); slot++) {
            if (!container.m_8020_(slot).m_41619_()) filled.add(container.m_8020_(slot));
        }
        return filled.size() == ingredients.size() && pair(filled, 0, new boolean[ingredients.size()]);
    }

    private boolean pair(List<ItemStack> filled, int index, boolean[] used) {
        if (index == filled.size()) return true;
        for (int i = 0; i < ingredients.size(); i++) {
            if (used[i] || !ingredients.get(i).test(filled.get(index))) continue;
            used[i] = true;
            if (pair(filled, index + 1, used)) return true;
            used[i] = false;
        }
        return false;
    }

    @Override public String toString() { return id.toString(); }
}
