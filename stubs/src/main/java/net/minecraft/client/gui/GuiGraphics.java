// Stand-in for Minecraft's net.minecraft.client.gui.GuiGraphics: draws a screen with Java2D on a BufferedImage whose
// pixels are `scale` image pixels per GUI pixel. Text is placed by the Font's advances, one glyph per character,
// with a font that has the glyph when one is installed. It also lists the texts and fills it drew (those inside the
// scissor), so a frame can be read back.
package net.minecraft.client.gui;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public class GuiGraphics {
    public record Text(int x, int y, String text, int color) {
    }

    public record Fill(int x1, int y1, int x2, int y2, int color) {
    }

    private static final java.awt.Font GLYPHS = new java.awt.Font(java.awt.Font.SANS_SERIF, java.awt.Font.PLAIN, 8);
    private static java.awt.Font cjkGlyphs;

    private final BufferedImage image;
    private final Graphics2D graphics;
    private final Deque<Rectangle> scissors = new ArrayDeque<>();
    private final List<Text> texts = new ArrayList<>();
    private final List<Fill> fills = new ArrayList<>();

    public GuiGraphics(BufferedImage image, int scale) {
        this.image = image;
        graphics = image.createGraphics();
        graphics.scale(scale, scale);
        graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        graphics.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
    }

    public BufferedImage image() { return image; }
    public List<Text> texts() { return texts; }
    public List<Fill> fills() { return fills; }

    /** drawString(font, component, x, y, color) */
    public int m_280430_(Font font, Component text, int x, int y, int color) { return text(font, text.getString(), x, y, color); }
    /** drawString(font, text, x, y, color) */
    public int m_280488_(Font font, String text, int x, int y, int color) { return text(font, text, x, y, color); }
    /** drawString(font, sequence, x, y, color) */
    public int m_280648_(Font font, FormattedCharSequence text, int x, int y, int color) { return text(font, text.text(), x, y, color); }

    /** fill(x1, y1, x2, y2, argb) */
    public void m_280509_(int x1, int y1, int x2, int y2, int color) {
        Rectangle area = new Rectangle(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1));
        if (!visible(area)) return;
        fills.add(new Fill(area.x, area.y, area.x + area.width, area.y + area.height, color));
        graphics.setColor(new Color(color, true));
        graphics.fill(area);
    }

    /** enableScissor(x1, y1, x2, y2): drawing is cut to this rectangle (within the one before) until disableScissor. */
    public void m_280588_(int x1, int y1, int x2, int y2) {
        Rectangle area = new Rectangle(x1, y1, Math.max(0, x2 - x1), Math.max(0, y2 - y1));
        if (!scissors.isEmpty()) area = area.intersection(scissors.peek());
        scissors.push(area);
        graphics.setClip(area);
    }

    /** disableScissor() */
    public void m_280618_() {
        scissors.pop();
        graphics.setClip(scissors.peek());
    }

    /** Draws the text with a shadow (as Minecraft does) and returns the x after it. */
    private int text(Font font, String text, int x, int y, int color) {
        int width = font.m_92895_(text);
        if (!visible(new Rectangle(x, y, Math.max(1, width), Font.LINE_HEIGHT))) return x + width + 1;
        if ((color & 0xFC000000) == 0) color |= 0xFF000000;
        texts.add(new Text(x, y, text, color));
        glyphs(text, x + 1, y + 1, (color & 0xFF000000) | (color & 0xFCFCFC) >> 2);
        glyphs(text, x, y, color);
        return x + width + 1;
    }

    private void glyphs(String text, float x, int y, int color) {
        graphics.setColor(new Color(color, true));
        for (int i = 0; i < text.length(); ) {
            int codePoint = text.codePointAt(i);
            String glyph = new String(Character.toChars(codePoint));
            graphics.setFont(GLYPHS.canDisplay(codePoint) ? GLYPHS : cjkGlyphs(codePoint));
            graphics.drawString(glyph, x, y + 7f);
            x += Font.advance(codePoint);
            i += Character.charCount(codePoint);
        }
    }

    /** An installed font with Japanese glyphs, if any (found once); else the default, which draws boxes. */
    private static synchronized java.awt.Font cjkGlyphs(int codePoint) {
        if (cjkGlyphs == null) {
            cjkGlyphs = Arrays.stream(GraphicsEnvironment.getLocalGraphicsEnvironment().getAllFonts())
                    .filter(font -> font.canDisplayUpTo("計算プロファイラー") < 0)
                    .findFirst().map(font -> font.deriveFont(java.awt.Font.PLAIN, 8f)).orElse(GLYPHS);
        }
        return cjkGlyphs;
    }

    private boolean visible(Rectangle area) {
        Rectangle clip = scissors.isEmpty() ? new Rectangle(0, 0, Integer.MAX_VALUE, Integer.MAX_VALUE) : scissors.peek();
        return clip.intersects(area);
    }
}
