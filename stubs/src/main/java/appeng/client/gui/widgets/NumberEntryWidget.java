// Stand-in for AE2's appeng.client.gui.widgets.NumberEntryWidget: a number field with +/- buttons. Only its shape
// matters for now (a mixin target).
package appeng.client.gui.widgets;

import appeng.client.gui.NumberEntryType;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.Optional;
import java.util.OptionalLong;

public class NumberEntryWidget {
    private final ConfirmableTextField textField = new ConfirmableTextField();
    private final DecimalFormat decimalFormat = new DecimalFormat("#,###.######");
    private final int normalTextColor = 0xE0E0E0;
    private final int errorTextColor = 0xFF0000;
    private NumberEntryType type;

    public NumberEntryWidget(NumberEntryType type) { this.type = type; }

    public OptionalLong getLongValue() {
        return getValueInternal().map(v -> OptionalLong.of(v.multiply(BigDecimal.valueOf(type.amountPerUnit())).longValue()))
                .orElse(OptionalLong.empty());
    }

    private Optional<BigDecimal> getValueInternal() {
        try {
            return Optional.of(new BigDecimal(textField.m_94155_().trim()));
        } catch (NumberFormatException e) {
            return Optional.empty();
        }
    }

    private void validate() { textField.m_94202_(getValueInternal().isPresent() ? normalTextColor : errorTextColor); }

    private void addQty(long delta) {
        BigDecimal next = getValueInternal().orElse(BigDecimal.ZERO).add(BigDecimal.valueOf(delta));
        textField.m_94144_(decimalFormat.format(next));
        validate();
    }
}
