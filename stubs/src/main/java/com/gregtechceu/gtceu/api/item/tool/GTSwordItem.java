// Stand-in for GregTech CEu's com.gregtechceu.gtceu.api.item.tool.GTSwordItem: a sword that is a GregTech
// tool, with the same stack data and crafting damage as GTToolItem.
package com.gregtechceu.gtceu.api.item.tool;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class GTSwordItem extends Item {
    private final IGTToolDefinition toolStats;
    private final boolean electric;

    public GTSwordItem(ResourceLocation id, IGTToolDefinition toolStats, int maxDamage, boolean electric) {
        super(id, 1, maxDamage, null);
        this.toolStats = toolStats;
        this.electric = electric;
    }

    public boolean isElectric() { return electric; }

    public IGTToolDefinition getToolStats() { return toolStats; }

    /** A new, undamaged sword. */
    public ItemStack get() { return GTToolItem.newTool(this); }

    @Override public int getMaxDamage(ItemStack stack) { return GTToolItem.maxDamage(stack, getMaxDamage()); }
    @Override public boolean hasCraftingRemainingItem(ItemStack stack) { return GTToolItem.hasRemainder(stack); }
    @Override public ItemStack getCraftingRemainingItem(ItemStack stack) { return GTToolItem.damaged(stack, toolStats); }
}
