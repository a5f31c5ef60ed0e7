// Stand-in for Forge's net.minecraftforge.fml.DistExecutor: runs code only on a given physical side. This process is
// a client (playing with the server it runs), so code for Dist.CLIENT runs.
package net.minecraftforge.fml;

import java.util.function.Supplier;

import net.minecraftforge.api.distmarker.Dist;

public final class DistExecutor {
    private static final Dist SIDE = Dist.CLIENT;

    private DistExecutor() {
    }

    public static void unsafeRunWhenOn(Dist dist, Supplier<Runnable> toRun) {
        if (dist == SIDE) toRun.get().run();
    }
}
