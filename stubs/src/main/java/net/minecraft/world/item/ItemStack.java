// Stand-in for Minecraft's net.minecraft.world.item.ItemStack: an item, a count and an optional tag,
// with Forge's getEnchantmentLevel.
package net.minecraft.world.item;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.item.enchantment.Enchantment;

public final class ItemStack {
    /** EMPTY */
    public static final ItemStack f_41583_ = new ItemStack(null, 0, null);

    private final Item item;
    private int count;
    private CompoundTag tag;

    public ItemStack(Item item) { this(item, 1, null); }
    public ItemStack(Item item, int count) { this(item, count, null); }
    public ItemStack(Item item, int count, CompoundTag tag) {
        this.item = item;
        this.count = count;
        this.tag = tag == null ? null : tag.m_6426_();
    }

    /** getCount */
    public int m_41613_() { return isEmpty() ? 0 : count; }
    public void setCount(int count) { this.count = count; }
    /** isEmpty */
    public boolean m_41619_() { return isEmpty(); }
    private boolean isEmpty() { return item == null || count <= 0; }
    /** getItem */
    public Item m_41720_() { return item; }
    /** getMaxDamage: asks the item, which may read it from the stack. */
    public int m_41776_() { return item == null ? 0 : item.getMaxDamage(this); }
    /** getTag */
    public CompoundTag m_41783_() { return tag; }
    public void setTag(CompoundTag tag) { this.tag = tag; }
    public CompoundTag getOrCreateTag() {
        if (tag == null) tag = new CompoundTag();
        return tag;
    }
    public ItemStack copy() { return new ItemStack(item, count, tag); }

    /** Enchantments are kept in the tag as a list "Enchantments" of {id, lvl}. */
    public void enchant(Enchantment enchantment, int level) {
        var tag = getOrCreateTag();
        var list = tag.getList("Enchantments");
        var entry = new CompoundTag();
        entry.putString("id", enchantment.getId().toString());
        entry.m_128405_("lvl", level);
        list.add(entry);
        tag.put("Enchantments", list);
    }

    /** Forge's IForgeItemStack.getEnchantmentLevel: the level on this stack, 0 when absent. */
    public int getEnchantmentLevel(Enchantment enchantment) {
        if (tag == null) return 0;
        ListTag list = tag.getList("Enchantments");
        for (int i = 0; i < list.size(); i++) {
            var entry = list.getCompound(i);
            if (entry.getString("id").equals(enchantment.getId().toString())) return entry.m_128451_("lvl");
        }
        return 0;
    }

    @Override public String toString() { return count + " " + item; }
}
