// Stand-in for Minecraft's net.minecraft.core.Registry: values by id.
package net.minecraft.core;

import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

public interface Registry<T> {
    /** getOptional(id) */
    Optional<T> m_6612_(ResourceLocation id);
}
