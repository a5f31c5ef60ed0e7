// Stand-in for Minecraft's net.minecraft.world.inventory.CraftingContainer: the cells of a crafting grid.
package net.minecraft.world.inventory;

import net.minecraft.world.item.ItemStack;

public interface CraftingContainer {
    int getWidth();

    int getHeight();

    /** getContainerSize */
    int m_6643_();

    /** getItem(slot): the stack in the cell, empty when the cell is empty. */
    ItemStack m_8020_(int slot);

    void setItem(int slot, ItemStack stack);
}
