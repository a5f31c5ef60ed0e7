// Stand-in for Minecraft's net.minecraft.client.gui.Font: measures and wraps text with fixed advances (6 pixels for a
// narrow character, 9 for a wide one such as CJK), so layout never depends on an installed font. Lines are 9 high.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.FormattedText;
import net.minecraft.util.FormattedCharSequence;

public class Font {
    public static final int LINE_HEIGHT = 9;

    /** The advance of one character: wide (East Asian wide or full-width) ones take 9 pixels, the others 6. */
    public static int advance(int codePoint) {
        boolean wide = codePoint >= 0x1100 && (codePoint <= 0x115F
                || codePoint >= 0x2E80 && codePoint <= 0xA4CF && codePoint != 0x303F
                || codePoint >= 0xAC00 && codePoint <= 0xD7A3 || codePoint >= 0xF900 && codePoint <= 0xFAFF
                || codePoint >= 0xFE30 && codePoint <= 0xFE4F || codePoint >= 0xFF00 && codePoint <= 0xFF60
                || codePoint >= 0xFFE0 && codePoint <= 0xFFE6 || codePoint >= 0x20000 && codePoint <= 0x3FFFD);
        return wide ? 9 : 6;
    }

    /** width(text) */
    public int m_92895_(String text) { return text.codePoints().map(Font::advance).sum(); }

    /** plainSubstrByWidth(text, width): the longest start of the text no wider than width. */
    public String m_92834_(String text, int width) {
        int used = 0;
        int end = 0;
        while (end < text.length()) {
            int codePoint = text.codePointAt(end);
            if (used + advance(codePoint) > width) break;
            used += advance(codePoint);
            end += Character.charCount(codePoint);
        }
        return text.substring(0, end);
    }

    /**
     * split(text, width): the text wrapped into lines no wider than width, at the last space that fits (the space is
     * dropped) or, in a run without one such as Japanese, right before the character that does not fit.
     */
    public List<FormattedCharSequence> m_92923_(FormattedText text, int width) {
        List<FormattedCharSequence> lines = new ArrayList<>();
        for (String paragraph : text.getString().split("\n", -1)) {
            int start = 0;
            int used = 0;
            int space = -1;
            for (int i = 0; i < paragraph.length(); ) {
                int codePoint = paragraph.codePointAt(i);
                if (used + advance(codePoint) > width && i > start) {
                    int cut = codePoint == ' ' ? i : space > start ? space : -1;
                    lines.add(line(paragraph.substring(start, cut < 0 ? i : cut)));
                    start = i = cut < 0 ? i : cut + 1;
                    used = 0;
                    space = -1;
                    continue;
                }
                if (codePoint == ' ') space = i;
                used += advance(codePoint);
                i += Character.charCount(codePoint);
            }
            lines.add(line(paragraph.substring(start)));
        }
        return lines;
    }

    private static FormattedCharSequence line(String text) { return () -> text; }
}
