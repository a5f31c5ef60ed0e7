// Stand-in for GregTech CEu's com.gregtechceu.gtceu.api.item.tool.IGTToolDefinition: the stats of a tool kind.
package com.gregtechceu.gtceu.api.item.tool;

import net.minecraft.world.item.ItemStack;

public interface IGTToolDefinition {
    /** What is left when the tool breaks; empty for nothing. */
    ItemStack getBrokenStack();

    /** Damage the tool takes each time it is used in crafting. */
    int getToolDamagePerCraft(ItemStack stack);
}
