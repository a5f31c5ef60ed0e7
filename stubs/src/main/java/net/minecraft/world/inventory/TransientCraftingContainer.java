// Stand-in for Minecraft's net.minecraft.world.inventory.TransientCraftingContainer: a crafting grid held in memory.
package net.minecraft.world.inventory;

import java.util.Arrays;

import net.minecraft.world.item.ItemStack;

public class TransientCraftingContainer implements CraftingContainer {
    private final int width;
    private final int height;
    private final ItemStack[] items;

    public TransientCraftingContainer(int width, int height) {
        this.width = width;
        this.height = height;
        this.items = new ItemStack[width * height];
        Arrays.fill(items, ItemStack.f_41583_);
    }

    @Override public int getWidth() { return width; }
    @Override public int getHeight() { return height; }
    @Override public int m_6643_() { return items.length; }
    @Override public ItemStack m_8020_(int slot) { return items[slot]; }
    /**
     * A null stack is stored as empty here, and no menu hears of the change, unlike Minecraft.
     */
    @Override public void setItem(int slot, ItemStack stack) { items[slot] = stack == null ? ItemStack.f_41583_ : stack; }
}
