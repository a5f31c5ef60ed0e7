// Stand-in for Minecraft's net.minecraft.core.DefaultedRegistry: a registry the host fills with register.
package net.minecraft.core;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;

public class DefaultedRegistry<T> implements Registry<T> {
    private final Map<ResourceLocation, T> values = new ConcurrentHashMap<>();

    /** Adds (or replaces) the value under the id and returns it. */
    public <V extends T> V register(ResourceLocation id, V value) {
        values.put(id, value);
        return value;
    }

    @Override public Optional<T> m_6612_(ResourceLocation id) { return Optional.ofNullable(values.get(id)); }
}
