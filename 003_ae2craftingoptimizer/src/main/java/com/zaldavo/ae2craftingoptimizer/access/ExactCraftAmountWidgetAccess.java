/*
 * Switches a craft amount entry widget to exact BigInteger amounts, and reads or sets that amount.
 */
package com.zaldavo.ae2craftingoptimizer.access;

import java.math.BigInteger;
import java.util.Optional;

public interface ExactCraftAmountWidgetAccess {
    void aco$enableExactCraftAmounts();

    Optional<BigInteger> aco$getExactCraftAmount();

    void aco$setExactCraftAmount(BigInteger amount);
}
