// Stand-in for Forge's net.minecraftforge.common.extensions.IForgeItem: stack-aware item behaviour that
// items may override; the defaults fall back to the plain Item members.
package net.minecraftforge.common.extensions;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.capabilities.ICapabilityProvider;
import org.jetbrains.annotations.Nullable;

public interface IForgeItem {
    private Item self() { return (Item) this; }

    default boolean hasCraftingRemainingItem(ItemStack stack) { return self().m_41470_(); }

    /** What stays in the crafting grid after this stack was used once; empty when nothing stays. */
    default ItemStack getCraftingRemainingItem(ItemStack stack) {
        return hasCraftingRemainingItem(stack) ? new ItemStack(self().m_41469_()) : ItemStack.f_41583_;
    }

    default @Nullable ICapabilityProvider initCapabilities(ItemStack stack, @Nullable CompoundTag nbt) { return null; }

    default int getMaxDamage(ItemStack stack) { return self().getMaxDamage(); }
}
