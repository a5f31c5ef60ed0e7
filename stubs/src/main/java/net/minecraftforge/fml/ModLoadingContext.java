// Stand-in for Forge's net.minecraftforge.fml.ModLoadingContext: which mod is being loaded on this thread.
package net.minecraftforge.fml;

import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

public class ModLoadingContext {
    private static final ThreadLocal<ModLoadingContext> CONTEXT = ThreadLocal.withInitial(ModLoadingContext::new);
    private ModContainer activeContainer;

    public static ModLoadingContext get() { return CONTEXT.get(); }

    public void setActiveContainer(ModContainer container) { this.activeContainer = container; }

    public ModContainer getActiveContainer() { return activeContainer; }

    /** The language-specific context of the active mod. */
    @SuppressWarnings("unchecked")
    public <T> T extension() {
        if (activeContainer == null) throw new IllegalStateException("No mod is being loaded");
        return (T) new FMLJavaModLoadingContext(activeContainer);
    }
}
