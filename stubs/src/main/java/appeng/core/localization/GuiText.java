// Stand-in for AE2's appeng.core.localization.GuiText: AE2's interface texts.
package appeng.core.localization;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public enum GuiText {
    InvalidNumber("Please enter a valid number");

    private final String english;

    GuiText(String english) { this.english = english; }

    /**
     * Literal English here; AE2 returns a translatable component.
     */
    public MutableComponent text() { return Component.m_237113_(english); }
}
