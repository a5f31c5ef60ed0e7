// Stand-in for Minecraft's net.minecraft.client.gui.GuiGraphics: drawing calls of a screen (not drawn yet).
package net.minecraft.client.gui;

import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public class GuiGraphics {
    /** drawString(font, component, x, y, color) */
    public int m_280430_(Font font, Component text, int x, int y, int color) { return x + font.m_92895_(text.getString()); }
    /** drawString(font, text, x, y, color) */
    public int m_280488_(Font font, String text, int x, int y, int color) { return x + font.m_92895_(text); }
    /** drawString(font, sequence, x, y, color) */
    public int m_280648_(Font font, FormattedCharSequence text, int x, int y, int color) { return x + font.m_92895_(text.text()); }
    /** fill(x1, y1, x2, y2, color) */
    public void m_280509_(int x1, int y1, int x2, int y2, int color) { }
    /** enableScissor(x1, y1, x2, y2) */
    public void m_280588_(int x1, int y1, int x2, int y2) { }
    /** disableScissor() */
    public void m_280618_() { }
}
