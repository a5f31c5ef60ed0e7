// Stand-in for Minecraft's net.minecraft.client.gui.components.AbstractWidget: a widget on a screen with bounds, a
// label, an optional tooltip, drawing and clicks.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public abstract class AbstractWidget {
    private static final Font FONT = new Font();
    /** active: an inactive widget is greyed out and ignores clicks. */
    public boolean f_93623_ = true;
    /** visible */
    public boolean f_93624_ = true;
    protected final int x, y, width, height;
    protected final Component message;
    protected final Tooltip tooltip;

    protected AbstractWidget() { this(0, 0, 0, 0, Component.m_237113_(""), null); }

    protected AbstractWidget(int x, int y, int width, int height, Component message, Tooltip tooltip) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
        this.tooltip = tooltip;
    }

    public Component getMessage() { return message; }

    public boolean isMouseOver(double mouseX, double mouseY) {
        return f_93624_ && mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
    }

    /** A left click on an active widget clicks it. */
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (!f_93623_ || button != 0 || !isMouseOver(mouseX, mouseY)) return false;
        onClick(mouseX, mouseY);
        return true;
    }

    protected void onClick(double mouseX, double mouseY) { }

    /** Draws a bordered box with the label centred; a hovered widget shows its tooltip below the mouse. */
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        if (!f_93624_) return;
        boolean hovered = isMouseOver(mouseX, mouseY);
        graphics.m_280509_(x, y, x + width, y + height, f_93623_ && hovered ? 0xFFFFFFFF : 0xFF000000);
        graphics.m_280509_(x + 1, y + 1, x + width - 1, y + height - 1, f_93623_ ? 0xFF6B6B6B : 0xFF2E2E2E);
        String label = message.getString();
        graphics.m_280488_(FONT, label, x + (width - FONT.m_92895_(label)) / 2, y + (height - 8) / 2, f_93623_ ? 0xFFFFFF : 0xA0A0A0);
        if (hovered && tooltip != null) {
            String text = tooltip.message().getString();
            graphics.m_280509_(mouseX + 8, mouseY + 12, mouseX + 14 + FONT.m_92895_(text), mouseY + 25, 0xF0100010);
            graphics.m_280488_(FONT, text, mouseX + 11, mouseY + 14, 0xFFFFFF);
        }
    }
}
