// Stand-in for Minecraft's net.minecraft.network.chat.CommonComponents: shared texts.
package net.minecraft.network.chat;

public final class CommonComponents {
    /** GUI_DONE */
    public static final Component f_130655_ = Component.m_237113_("Done");

    private CommonComponents() {
    }
}
