// Stand-in for AE2's appeng.client.gui.widgets.ConfirmableTextField: a text field with a tooltip.
package appeng.client.gui.widgets;

import java.util.List;

import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;

public class ConfirmableTextField extends EditBox {
    private List<Component> tooltip = List.of();

    public void setTooltipMessage(List<Component> tooltip) { this.tooltip = List.copyOf(tooltip); }

    public List<Component> tooltipMessage() { return tooltip; }
}
