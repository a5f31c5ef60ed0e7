// Stand-in for Minecraft's net.minecraft.client.gui.Font: a fixed-width font, 6 pixels a character.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.FormattedText;
import net.minecraft.util.FormattedCharSequence;

public class Font {
    public static final int CHAR_WIDTH = 6;

    /** width(text) */
    public int m_92895_(String text) { return text.length() * CHAR_WIDTH; }

    /** plainSubstrByWidth(text, width) */
    public String m_92834_(String text, int width) { return text.substring(0, Math.min(text.length(), Math.max(0, width / CHAR_WIDTH))); }

    /** split(text, width): the text wrapped into lines no wider than width. */
    public List<FormattedCharSequence> m_92923_(FormattedText text, int width) {
        int perLine = Math.max(1, width / CHAR_WIDTH);
        String all = text.getString();
        List<FormattedCharSequence> lines = new ArrayList<>();
        for (int i = 0; i < all.length(); i += perLine) {
            String line = all.substring(i, Math.min(all.length(), i + perLine));
            lines.add(() -> line);
        }
        if (lines.isEmpty()) lines.add(FormattedCharSequence.f_13691_);
        return lines;
    }
}
