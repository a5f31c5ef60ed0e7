// Stand-in for Minecraft's net.minecraft.world.item.enchantment.Enchantments: the enchantments the project names.
package net.minecraft.world.item.enchantment;

import net.minecraft.resources.ResourceLocation;

public final class Enchantments {
    /** UNBREAKING */
    public static final Enchantment f_44986_ = new Enchantment(new ResourceLocation("minecraft", "unbreaking"));

    private Enchantments() {
    }
}
