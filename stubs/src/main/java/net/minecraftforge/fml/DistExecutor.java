// Stand-in for Forge's net.minecraftforge.fml.DistExecutor: runs code only on a given side. This process is both sides.
package net.minecraftforge.fml;

import java.util.function.Supplier;

import net.minecraftforge.api.distmarker.Dist;

public final class DistExecutor {
    private DistExecutor() {
    }

    public static void unsafeRunWhenOn(Dist dist, Supplier<Runnable> toRun) { toRun.get().run(); }
}
