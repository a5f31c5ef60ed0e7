// Stand-in for Minecraft's net.minecraft.world.item.Item: an item type with an id, a stack size,
// durability and an optional crafting remainder. Forge adds IForgeItem to it.
package net.minecraft.world.item;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.common.extensions.IForgeItem;

public class Item implements IForgeItem {
    private final ResourceLocation id;
    private final int maxStackSize;
    private final int maxDamage;
    private final Item craftingRemainder;

    public Item(ResourceLocation id) { this(id, 64, 0, null); }

    public Item(ResourceLocation id, int maxStackSize, int maxDamage, Item craftingRemainder) {
        this.id = id;
        this.maxStackSize = maxStackSize;
        this.maxDamage = maxDamage;
        this.craftingRemainder = craftingRemainder;
    }

    public ResourceLocation getId() { return id; }
    public int getMaxStackSize() { return maxStackSize; }
    public int getMaxDamage() { return maxDamage; }

    /** getCraftingRemainingItem() */
    public Item m_41469_() { return craftingRemainder; }
    /** hasCraftingRemainingItem() */
    public boolean m_41470_() { return craftingRemainder != null; }

    @Override public String toString() { return id.toString(); }
}
