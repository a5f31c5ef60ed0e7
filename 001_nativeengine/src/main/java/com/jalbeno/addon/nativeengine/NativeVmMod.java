/*
 * Registers two Forge event-bus listeners at mod construction: NativeVm.tick, whose parameter type
 * picks its event, and stopping, which passes the stopping server to NativeVm.cancelServer.
 */
package com.jalbeno.addon.nativeengine;

import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.fml.common.Mod;

@Mod("jalbeno_aco")
public final class NativeVmMod {
    public NativeVmMod() {
        MinecraftForge.EVENT_BUS.addListener(this::stopping);
        MinecraftForge.EVENT_BUS.addListener(NativeVm::tick);
    }

    private void stopping(ServerStoppingEvent event) {
        NativeVm.cancelServer(event.getServer());
    }
}
