// Stand-in for Minecraft's net.minecraft.client.gui.screens.Screen: a full-window screen with widgets; it draws them
// and passes clicks to them, and Escape closes it.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.network.chat.Component;

public abstract class Screen {
    /** title */
    protected final Component f_96539_;
    /** minecraft */
    protected Minecraft f_96541_;
    /** width */
    public int f_96543_ = Minecraft.WIDTH;
    /** height */
    public int f_96544_ = Minecraft.HEIGHT;
    /** font */
    protected Font f_96547_ = new Font();
    private final List<AbstractWidget> widgets = new ArrayList<>();

    protected Screen(Component title) { this.f_96539_ = title; }

    /** init(minecraft, width, height): lays the screen out again at this size. */
    public final void m_6575_(Minecraft minecraft, int width, int height) {
        f_96541_ = minecraft;
        f_96547_ = minecraft.f_91062_;
        f_96543_ = width;
        f_96544_ = height;
        widgets.clear();
        m_7856_();
    }

    /** init() */
    protected void m_7856_() { }
    /** tick() */
    public void m_86600_() { }

    /** render(graphics, mouseX, mouseY, partialTick): draws the widgets. */
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        for (AbstractWidget widget : widgets) widget.render(graphics, mouseX, mouseY, partialTick);
    }

    /** mouseScrolled(x, y, delta): delta is positive for the wheel turned away (up). */
    public boolean m_6050_(double mouseX, double mouseY, double delta) { return false; }

    /** mouseClicked(x, y, button): the first widget under the mouse that takes the click. */
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        for (AbstractWidget widget : widgets) {
            if (widget.mouseClicked(mouseX, mouseY, button)) return true;
        }
        return false;
    }

    /** keyPressed(key, scanCode, modifiers): Escape (256) closes the screen. */
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (keyCode == 256) {
            m_7379_();
            return true;
        }
        return false;
    }

    /** isPauseScreen() */
    public boolean m_7043_() { return true; }

    /** addRenderableWidget(widget) */
    protected <T extends AbstractWidget> T m_142416_(T widget) {
        widgets.add(widget);
        return widget;
    }

    /** onClose() */
    public void m_7379_() { (f_96541_ != null ? f_96541_ : Minecraft.m_91087_()).m_91152_(null); }

    /** renderBackground(graphics): darkens what is behind the screen. */
    public void m_280273_(GuiGraphics graphics) { graphics.m_280509_(0, 0, f_96543_, f_96544_, 0xC0101010); }

    public List<AbstractWidget> widgets() { return widgets; }
}
