// Stand-in for Minecraft's net.minecraft.world.item.crafting.ShapedRecipe: ingredients laid out in a
// width x height shape that may sit anywhere in the grid, mirrored or not.
package net.minecraft.world.item.crafting;

import java.util.List;

import net.minecraft.core.NonNullList;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import org.jetbrains.annotations.Nullable;

public class ShapedRecipe implements CraftingRecipe {
    private final ResourceLocation id;
    private final int width;
    private final int height;
    private final NonNullList<Ingredient> ingredients;
    private final ItemStack result;

    /** ingredients are row by row, width x height of them; Ingredient.EMPTY marks an empty cell. */
    public ShapedRecipe(ResourceLocation id, int width, int height, List<Ingredient> ingredients, ItemStack result) {
        if (ingredients.size() != width * height) throw new IllegalArgumentException("Need width x height ingredients");
        this.id = id;
        this.width = width;
        this.height = height;
        this.ingredients = NonNullList.copyOf(ingredients);
        this.result = result.copy();
    }

    public ResourceLocation getId() { return id; }
    /** getWidth */
    public int m_44220_() { return width; }
    /** getHeight */
    public int m_44221_() { return height; }
    @Override public ItemStack m_8043_(RegistryAccess registryAccess) { return result.copy(); }
    @Override public NonNullList<Ingredient> m_7527_() { return ingredients; }

    @Override public boolean matches(CraftingContainer container, @Nullable Level level) {
        return matchesAnywhere(container, true);
    }

    /** Tries every place the shape fits in the grid, and its mirror image when allowed. */
    protected boolean matchesAnywhere(CraftingContainer container, boolean mirror) {
        for (int y = 0; y <= container.getHeight() - height; y++) {
            for (int x = 0; x <= container.getWidth() - width; x++) {
                if (matchesAt(container, x, y, false) || mirror && matchesAt(container, x, y, true)) return true;
            }
        }
        return false;
    }

    private boolean matchesAt(CraftingContainer container, int left, int top, boolean mirrored) {
        for (int y = 0; y < container.getHeight(); y++) {
            for (int x = 0; x < container.getWidth(); x++) {
                int rx = x - left;
                int ry = y - top;
                Ingredient expected = rx >= 0 && ry >= 0 && rx < width && ry < height
                        ? ingredients.get(ry * width + (mirrored ? width - 1 - rx : rx))
                        : Ingredient.EMPTY;
                if (!expected.test(container.m_8020_(y * container.getWidth() + x))) return false;
            }
        }
        return true;
    }

    @Override public String toString() { return id.toString(); }
}
