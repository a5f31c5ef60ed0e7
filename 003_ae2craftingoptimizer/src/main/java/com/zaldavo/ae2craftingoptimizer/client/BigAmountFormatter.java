package com.zaldavo.ae2craftingoptimizer.client;

import java.math.BigDecimal;
import java.text.DecimalFormat;

import net.minecraft.network.chat.Component;

public final class BigAmountFormatter {
    private BigAmountFormatter() {
    }

    /** The tooltip for an amount in display units, in the widget's own number format. */
    public static Component formatAmountTooltip(BigDecimal units, DecimalFormat format) {
        return Component.m_237113_(format.format(units));
    }
}
