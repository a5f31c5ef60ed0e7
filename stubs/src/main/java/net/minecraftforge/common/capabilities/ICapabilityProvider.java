// Stand-in for Forge's net.minecraftforge.common.capabilities.ICapabilityProvider: something that offers capabilities.
package net.minecraftforge.common.capabilities;

import net.minecraft.core.Direction;
import net.minecraftforge.common.util.LazyOptional;
import org.jetbrains.annotations.Nullable;

public interface ICapabilityProvider {
    /**
     * Abstract in Forge; this stub defaults to empty.
     */
    default <T> LazyOptional<T> getCapability(Capability<T> capability, @Nullable Direction side) { return LazyOptional.empty(); }
}
