// Stand-in for the platform agent of Forge's launcher: tells Mixin the side, so that "client" mixins apply too.
package net.minecraftforge.fml.loading.mixin;

import java.util.Collection;
import java.util.List;

import org.spongepowered.asm.launch.platform.IMixinPlatformServiceAgent;
import org.spongepowered.asm.launch.platform.MixinPlatformAgentAbstract;
import org.spongepowered.asm.launch.platform.container.IContainerHandle;
import org.spongepowered.asm.util.Constants;

public class ClientSidePlatformAgent extends MixinPlatformAgentAbstract implements IMixinPlatformServiceAgent {
    @Override public void init() { }
    @Override public String getSideName() { return Constants.SIDE_CLIENT; }
    @Override public Collection<IContainerHandle> getMixinContainers() { return List.of(); }
}
