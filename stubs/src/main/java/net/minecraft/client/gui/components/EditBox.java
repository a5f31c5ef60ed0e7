// Stand-in for Minecraft's net.minecraft.client.gui.components.EditBox: a one-line text field.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;

public class EditBox extends AbstractWidget {
    private String value = "";
    private Consumer<String> responder = text -> { };
    private int maxLength = 32;
    private int cursor;
    private int highlight;
    private int textColor = 0xE0E0E0;

    /** setValue(text) */
    public void m_94144_(String text) {
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        cursor = highlight = value.length();
        responder.accept(value);
    }
    /** getValue() */
    public String m_94155_() { return value; }
    /** setMaxLength(length) */
    public void m_94199_(int length) {
        maxLength = length;
        // Truncating here does not tell the responder, unlike Minecraft, which passes it the
        // shortened text.
        if (value.length() > length) value = value.substring(0, length);
    }
    /** moveCursorToEnd() */
    public void m_94201_() { cursor = value.length(); }
    /** setTextColor(color) */
    public void m_94202_(int color) { textColor = color; }
    /** setResponder(responder): told the new text on every setValue */
    public void m_94151_(Consumer<String> responder) { this.responder = responder; }
    /** setHighlightPos(position) */
    public void m_94208_(int position) { highlight = Math.max(0, Math.min(position, value.length())); }

    public int textColor() { return textColor; }
    public int cursor() { return cursor; }
    public int highlight() { return highlight; }
}
