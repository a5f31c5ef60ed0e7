// Stand-in for AE2's appeng.capabilities.Capabilities: AE2's Forge capabilities.
package appeng.capabilities;

import appeng.api.storage.MEStorage;
import net.minecraftforge.common.capabilities.Capability;

public final class Capabilities {
    public static final Capability<MEStorage> STORAGE = new Capability<>("ae2:storage");

    private Capabilities() {
    }
}
