// Stand-in for AllTheOres' net.allthemods.alltheores.items.OreHammer: a hammer that loses one point of
// durability per crafting use and breaks on the use that reaches its maximum damage.
package net.allthemods.alltheores.items;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class OreHammer extends Item {
    public OreHammer(ResourceLocation id, int maxDamage) {
        super(id, 1, maxDamage, null);
    }

    /** A new hammer at damage 0. */
    public ItemStack get() {
        var tag = new CompoundTag();
        tag.m_128405_("Damage", 0);
        return new ItemStack(this, 1, tag);
    }

    @Override public boolean hasCraftingRemainingItem(ItemStack stack) { return true; }

    @Override public ItemStack getCraftingRemainingItem(ItemStack stack) {
        var result = stack.copy();
        result.setCount(1);
        var tag = result.getOrCreateTag();
        int damage = tag.m_128451_("Damage") + 1;
        if (damage >= result.m_41776_()) return ItemStack.f_41583_;
        tag.m_128405_("Damage", damage);
        return result;
    }
}
