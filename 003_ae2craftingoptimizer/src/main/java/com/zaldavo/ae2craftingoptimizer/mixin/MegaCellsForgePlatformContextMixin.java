/*
 * Swaps the mod loading context lookup in the static initializer of the targeted platform class
 * for the context from MegaCellsModContext.
 */
package com.zaldavo.ae2craftingoptimizer.mixin;

import com.zaldavo.ae2craftingoptimizer.integration.MegaCellsModContext;

import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Pseudo
@Mixin(
    targets = "gripe._90.megacells.forge.ForgePlatform",
    remap = false
)
public abstract class MegaCellsForgePlatformContextMixin {
    /**
     * With require = 0 the mixin still applies when no matching call is found, and with allow = 1
     * it fails if more than one call matches.
     */
    @Redirect(
        method = "<clinit>",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraftforge/fml/javafmlmod/FMLJavaModLoadingContext;get()Lnet/minecraftforge/fml/javafmlmod/FMLJavaModLoadingContext;"
        ),
        require = 0,
        allow = 1
    )
    private static FMLJavaModLoadingContext aco$ownedModContext() {
        return MegaCellsModContext.get();
    }
}
