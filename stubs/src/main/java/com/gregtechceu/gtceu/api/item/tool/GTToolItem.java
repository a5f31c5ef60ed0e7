// Stand-in for GregTech CEu's com.gregtechceu.gtceu.api.item.tool.GTToolItem: a tool whose stack keeps its
// damage in "Damage" and its stats in "GT.Tool", and that comes back damaged from each crafting use.
package com.gregtechceu.gtceu.api.item.tool;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class GTToolItem extends Item {
    private final IGTToolDefinition toolStats;
    private final boolean electric;

    public GTToolItem(ResourceLocation id, IGTToolDefinition toolStats, int maxDamage, boolean electric) {
        super(id, 1, maxDamage, null);
        this.toolStats = toolStats;
        this.electric = electric;
    }

    public boolean isElectric() { return electric; }

    public IGTToolDefinition getToolStats() { return toolStats; }

    /** A new, undamaged tool. */
    public ItemStack get() { return newTool(this); }

    @Override public int getMaxDamage(ItemStack stack) { return maxDamage(stack, getMaxDamage()); }
    @Override public boolean hasCraftingRemainingItem(ItemStack stack) { return hasRemainder(stack); }
    @Override public ItemStack getCraftingRemainingItem(ItemStack stack) { return damaged(stack, toolStats); }

    /** A stack of the tool at damage 0 with its stats: {Damage:0, GT.Tool:{MaxDamage, DefaultEnchantments:[]}}. */
    static ItemStack newTool(Item item) {
        var tool = new CompoundTag();
        tool.m_128405_("MaxDamage", item.getMaxDamage());
        tool.put("DefaultEnchantments", new ListTag());
        var root = new CompoundTag();
        root.m_128405_("Damage", 0);
        root.put("GT.Tool", tool);
        return new ItemStack(item, 1, root);
    }

    static int maxDamage(ItemStack stack, int fallback) {
        var root = stack.m_41783_();
        return root != null && root.m_128469_("GT.Tool").m_128425_("MaxDamage", 3)
                ? root.m_128469_("GT.Tool").m_128451_("MaxDamage") : fallback;
    }

    static boolean hasRemainder(ItemStack stack) {
        return stack.m_41783_() == null || !stack.m_41783_().m_128471_("DisallowContainerItem");
    }

    /** The tool after one crafting use: more damage, or the broken stack once damage would pass the maximum. */
    static ItemStack damaged(ItemStack stack, IGTToolDefinition stats) {
        if (!hasRemainder(stack)) return ItemStack.f_41583_;
        var result = stack.copy();
        result.setCount(1);
        var root = result.getOrCreateTag();
        if (root.m_128471_("Unbreakable")) return result;
        long damage = (long) root.m_128451_("Damage") + stats.getToolDamagePerCraft(stack);
        if (damage > result.m_41776_()) return stats.getBrokenStack();
        root.m_128405_("Damage", (int) damage);
        return result;
    }
}
