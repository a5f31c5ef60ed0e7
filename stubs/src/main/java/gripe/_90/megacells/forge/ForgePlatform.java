// Stand-in for MEGA Cells' gripe._90.megacells.forge.ForgePlatform: its Forge side, which reads the loading context
// (that of the mod being loaded on this thread) once, when the class initialises.
package gripe._90.megacells.forge;

import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

public final class ForgePlatform {
    static final FMLJavaModLoadingContext CONTEXT = FMLJavaModLoadingContext.get();

    private ForgePlatform() {
    }
}
