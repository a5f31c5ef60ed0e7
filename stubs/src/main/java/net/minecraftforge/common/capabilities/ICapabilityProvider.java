// Stand-in for Forge's net.minecraftforge.common.capabilities.ICapabilityProvider: something that offers capabilities.
package net.minecraftforge.common.capabilities;

public interface ICapabilityProvider {
}
