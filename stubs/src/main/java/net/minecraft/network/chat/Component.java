// Stand-in for Minecraft's net.minecraft.network.chat.Component: a chat text.
package net.minecraft.network.chat;

public interface Component extends FormattedText {
    /** literal(text) */
    static MutableComponent m_237113_(String text) { return new MutableComponent(text); }
}
