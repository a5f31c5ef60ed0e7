// Stand-in for Forge's net.minecraftforge.common.capabilities.ForgeCapabilities: Forge's own capabilities.
package net.minecraftforge.common.capabilities;

import net.minecraftforge.items.IItemHandler;

public final class ForgeCapabilities {
    /**
     * Built directly here, not through Forge's CapabilityManager.
     */
    public static final Capability<IItemHandler> ITEM_HANDLER = new Capability<>("forge:item_handler");

    private ForgeCapabilities() {
    }
}
