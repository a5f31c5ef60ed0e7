/*
 * Builds a Forge loading context whose active container is the megacells mod, so work done through
 * the returned context is attributed to that mod. Throws if megacells is not loaded.
 */
package com.zaldavo.ae2craftingoptimizer.integration;

import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

public final class MegaCellsModContext {
    private MegaCellsModContext() {
    }

    public static FMLJavaModLoadingContext get() {
        var megaCells = ModList.get().getModContainerById("megacells")
                .orElseThrow(() -> new IllegalStateException("MEGACells mod container is unavailable"));
        var context = new ModLoadingContext();
        context.setActiveContainer(megaCells);
        return (FMLJavaModLoadingContext) context.extension();
    }
}
