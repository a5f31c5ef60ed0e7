// Stand-in for AE2's appeng.client.gui.widgets.NumberEntryWidget: a number field with +/- buttons. The text is a
// decimal in display units (amountPerUnit raw units each); every change recolours the field and sets its tooltip.
package appeng.client.gui.widgets;

import appeng.client.gui.NumberEntryType;
import appeng.core.localization.GuiText;

import java.math.BigDecimal;
import java.math.MathContext;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParsePosition;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.OptionalLong;

import net.minecraft.network.chat.Component;

public class NumberEntryWidget {
    private final ConfirmableTextField textField = new ConfirmableTextField();
    private final DecimalFormat decimalFormat = new DecimalFormat("#,###.######", DecimalFormatSymbols.getInstance(Locale.ROOT));
    private final int normalTextColor = 0xE0E0E0;
    private final int errorTextColor = 0xFF0000;
    private NumberEntryType type;

    public NumberEntryWidget(NumberEntryType type) {
        this.type = type;
        decimalFormat.setParseBigDecimal(true);
        textField.m_94151_(text -> validate());
        setLongValue(type.amountPerUnit());
    }

    public ConfirmableTextField getTextField() { return textField; }

    public void setType(NumberEntryType type) {
        this.type = type;
        validate();
    }

    public void setLongValue(long amount) {
        textField.m_94144_(decimalFormat.format(BigDecimal.valueOf(amount).divide(BigDecimal.valueOf(type.amountPerUnit()), MathContext.DECIMAL128)));
    }

    /** The raw amount: a whole, positive number of units that fits a long. */
    public OptionalLong getLongValue() {
        Optional<BigDecimal> value = getValueInternal();
        if (value.isEmpty()) return OptionalLong.empty();
        try {
            long raw = value.get().multiply(BigDecimal.valueOf(type.amountPerUnit())).longValueExact();
            return raw > 0 ? OptionalLong.of(raw) : OptionalLong.empty();
        } catch (ArithmeticException notWholeOrTooLarge) {
            return OptionalLong.empty();
        }
    }

    /** The text as a number in display units, if all of it is one. */
    private Optional<BigDecimal> getValueInternal() {
        String text = textField.m_94155_().trim();
        ParsePosition position = new ParsePosition(0);
        Number parsed = decimalFormat.parse(text, position);
        return parsed instanceof BigDecimal decimal && position.getIndex() == text.length() ? Optional.of(decimal) : Optional.empty();
    }

    private void validate() {
        boolean valid = getLongValue().isPresent();
        textField.m_94202_(valid ? normalTextColor : errorTextColor);
        textField.setTooltipMessage(List.of(valid ? Component.m_237113_(decimalFormat.format(getValueInternal().get()))
                : GuiText.InvalidNumber.text()));
    }

    /** What a +/- button does: steps display units, never below one. */
    public void addQty(long delta) {
        BigDecimal next = getValueInternal().orElse(BigDecimal.ZERO).add(BigDecimal.valueOf(delta)).max(BigDecimal.ONE);
        textField.m_94144_(decimalFormat.format(next));
    }
}
