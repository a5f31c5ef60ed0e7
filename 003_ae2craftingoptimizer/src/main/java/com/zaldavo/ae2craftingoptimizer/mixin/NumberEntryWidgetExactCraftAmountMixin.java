/*
 * Lets the number entry widget hold exact craft amounts of any size as BigInteger. Once
 * aco$enableExactCraftAmounts is called, the widget's long value, internal decimal value,
 * validation and quantity steps all work from an expression parsed by CraftAmountExpression. The
 * parsed result is cached against the text, the type's amount per unit and the client's maximum
 * bit count, so repeated reads reuse one parse. Until exact mode is enabled, every hook returns at
 * once and the widget keeps its normal behaviour.
 */
package com.zaldavo.ae2craftingoptimizer.mixin;

import appeng.client.gui.NumberEntryType;
import appeng.client.gui.widgets.ConfirmableTextField;
import appeng.client.gui.widgets.NumberEntryWidget;
import appeng.core.localization.GuiText;

import com.zaldavo.ae2craftingoptimizer.access.ExactCraftAmountWidgetAccess;
import com.zaldavo.ae2craftingoptimizer.client.BigAmountFormatter;
import com.zaldavo.ae2craftingoptimizer.client.LongCraftAmountClientParser;
import com.zaldavo.ae2craftingoptimizer.craftingamount.CraftAmountExpression;
import com.zaldavo.ae2craftingoptimizer.engine.BigCountMath;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.DecimalFormat;
import java.util.List;
import java.util.Optional;
import java.util.OptionalLong;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = NumberEntryWidget.class, remap = false)
public abstract class NumberEntryWidgetExactCraftAmountMixin
        implements ExactCraftAmountWidgetAccess {
    @Shadow @Final private ConfirmableTextField textField;
    @Shadow @Final private DecimalFormat decimalFormat;
    @Shadow @Final private int normalTextColor;
    @Shadow @Final private int errorTextColor;
    @Shadow private NumberEntryType type;

    @Shadow private void validate() { throw new AssertionError(); }

    /**
     * Set by aco$enableExactCraftAmounts and not cleared in this class; every injected hook checks
     * it first.
     */
    @Unique private boolean aco$exactCraftAmounts;
    @Unique private Optional<BigInteger> aco$parsedAmount = Optional.empty();
    /**
     * These three fields are the cache keys for aco$parsedAmount. The stored expression starts as
     * null, so the first read always parses.
     */
    @Unique private String aco$lastExpression;
    @Unique private int aco$lastUnit;
    @Unique private int aco$lastMaximumBits;

    @Override
    public void aco$enableExactCraftAmounts() {
        aco$exactCraftAmounts = true;
        textField.m_94199_(CraftAmountExpression.MAXIMUM_CHARACTERS);
        // Validation runs at once so the text colour and tooltip reflect the exact parser straight
        // away.
        validate();
    }

    @Override
    public Optional<BigInteger> aco$getExactCraftAmount() {
        String expression = textField.m_94155_();
        int unit = type.amountPerUnit();
        int limit = LongCraftAmountClientParser.maximumBits();
        // The text is parsed again whenever any key has changed, so a new unit or bit limit with
        // the same text still gives a fresh result.
        if (!expression.equals(aco$lastExpression)
                || unit != aco$lastUnit
                || limit != aco$lastMaximumBits) {
            aco$parsedAmount = CraftAmountExpression.parse(
                    expression,
                    decimalFormat,
                    unit,
                    limit
            );
            aco$lastExpression = expression;
            aco$lastUnit = unit;
            aco$lastMaximumBits = limit;
        }
        return aco$parsedAmount;
    }

    @Override
    public void aco$setExactCraftAmount(BigInteger amount) {
        // Converts a raw amount into display units before formatting; for example, 2000 with 1000
        // per unit gives 2.
        BigDecimal units = new BigDecimal(amount)
                .divide(BigDecimal.valueOf(type.amountPerUnit()));
        textField.m_94144_(decimalFormat.format(units));
        textField.m_94201_();
        textField.m_94208_(0);
    }

    @Inject(
        method = "getLongValue",
        at = @At("HEAD"),
        cancellable = true,
        require = 1
    )
    private void aco$exactLongValue(CallbackInfoReturnable<OptionalLong> cir) {
        if (!aco$exactCraftAmounts) return;
        Optional<BigInteger> value = aco$getExactCraftAmount();
        // A bit length below 64 means the value fits in a signed long, so longValueExact cannot
        // throw. A value of 2^63 has bit length 64 and is reported as empty.
        cir.setReturnValue(
                value.isPresent() && value.get().bitLength() < Long.SIZE
                        ? OptionalLong.of(value.get().longValueExact())
                        : OptionalLong.empty());
    }

    @Inject(
        method = "getValueInternal",
        at = @At("HEAD"),
        cancellable = true,
        require = 1
    )
    private void aco$exactInternalValue(
            CallbackInfoReturnable<Optional<BigDecimal>> cir) {
        if (!aco$exactCraftAmounts) return;
        cir.setReturnValue(aco$getExactCraftAmount().map(
                amount -> new BigDecimal(amount)
                        .divide(BigDecimal.valueOf(type.amountPerUnit()))));
    }

    @Inject(method = "validate", at = @At("HEAD"), cancellable = true, require = 1)
    private void aco$validateExactValue(CallbackInfo ci) {
        if (!aco$exactCraftAmounts) return;
        Optional<BigInteger> amount = aco$getExactCraftAmount();
        // Colour and tooltip come from the exact parse, and cancelling stops the original
        // validation from overwriting them.
        textField.m_94202_(amount.isPresent() ? normalTextColor : errorTextColor);
        textField.setTooltipMessage(List.of(amount.map(value -> {
            BigDecimal units = new BigDecimal(value)
                    .divide(BigDecimal.valueOf(type.amountPerUnit()));
            return BigAmountFormatter.formatAmountTooltip(units, decimalFormat);
        }).orElseGet(() -> GuiText.InvalidNumber.text())));
        ci.cancel();
    }

    @Inject(method = "addQty", at = @At("HEAD"), cancellable = true, require = 1)
    private void aco$addExactQuantity(long steps, CallbackInfo ci) {
        if (!aco$exactCraftAmounts) return;
        // A leading "=" is remembered and put back after the new amount is written, because
        // writing the amount replaces the whole text.
        boolean preserveTotal = textField.m_94155_().startsWith("=");
        BigInteger unit = BigInteger.valueOf(type.amountPerUnit());
        BigInteger current = aco$getExactCraftAmount().orElse(BigInteger.ZERO);
        BigInteger next = current.add(unit.multiply(BigInteger.valueOf(steps)));
        // When stepping up by a multiple of ten from exactly one unit, the extra unit is dropped.
        // For example, with 1000 per unit, 1000 plus 10 steps gives 10000 instead of 11000.
        if (current.equals(unit) && steps > 0L && steps % 10L == 0L) {
            next = next.subtract(unit);
        }
        // The result never goes below a raw amount of 1, so steps down from a small value clamp
        // there.
        next = next.max(BigInteger.ONE);
        // An amount above the bit limit or the hard maximum is discarded and the text is left
        // unchanged, but the event is still cancelled.
        if (next.bitLength() <= LongCraftAmountClientParser.maximumBits()
                && next.compareTo(BigCountMath.hardMaximumValue()) <= 0) {
            aco$setExactCraftAmount(next);
            if (preserveTotal) textField.m_94144_("=" + textField.m_94155_());
        }
        ci.cancel();
    }
}
