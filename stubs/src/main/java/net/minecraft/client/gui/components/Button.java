// Stand-in for Minecraft's net.minecraft.client.gui.components.Button: a clickable button, made with a builder.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

/**
 * A left click on an active, visible button runs the OnPress given to its builder; until bounds
 * are set it sits at 0,0 and is 150 wide and 20 high, with no tooltip.
 */
public class Button extends AbstractWidget {
    private final OnPress onPress;

    Button(Builder builder) {
        super(builder.x, builder.y, builder.width, builder.height, builder.message, builder.tooltip);
        this.onPress = builder.onPress;
    }

    /** builder(message, onPress) */
    public static Builder m_253074_(Component message, OnPress onPress) { return new Builder(message, onPress); }

    @Override protected void onClick(double mouseX, double mouseY) { onPress.onPress(this); }

    public interface OnPress {
        void onPress(Button button);
    }

    public static class Builder {
        private final Component message;
        private final OnPress onPress;
        private int x, y, width = 150, height = 20;
        private Tooltip tooltip;

        Builder(Component message, OnPress onPress) {
            this.message = message;
            this.onPress = onPress;
        }

        /** bounds(x, y, width, height) */
        public Builder m_252987_(int x, int y, int width, int height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            return this;
        }

        /** tooltip(tooltip) */
        public Builder m_257505_(Tooltip tooltip) {
            this.tooltip = tooltip;
            return this;
        }

        /** build() */
        public Button m_253136_() { return new Button(this); }
    }
}
