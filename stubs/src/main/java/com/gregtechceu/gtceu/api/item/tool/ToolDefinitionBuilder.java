// Stand-in for GregTech CEu's com.gregtechceu.gtceu.api.item.tool.ToolDefinitionBuilder: builds tool stats.
// The definition it builds must stay its first anonymous class, ToolDefinitionBuilder$1.
package com.gregtechceu.gtceu.api.item.tool;

import net.minecraft.world.item.ItemStack;

/**
 * Keeps only crafting damage and the broken stack; GregTech's builder has many more tool settings.
 */
public class ToolDefinitionBuilder {
    private int damagePerCraftingAction = 1;
    private ItemStack brokenStack = ItemStack.f_41583_;

    public ToolDefinitionBuilder damagePerCraftingAction(int damage) {
        this.damagePerCraftingAction = damage;
        return this;
    }

    public ToolDefinitionBuilder brokenStack(ItemStack stack) {
        this.brokenStack = stack.copy();
        return this;
    }

    public IGTToolDefinition build() {
        int damage = damagePerCraftingAction;
        ItemStack broken = brokenStack.copy();
        return new IGTToolDefinition() {
            @Override public ItemStack getBrokenStack() { return broken.copy(); }
            @Override public int getToolDamagePerCraft(ItemStack stack) { return damage; }
        };
    }
}
