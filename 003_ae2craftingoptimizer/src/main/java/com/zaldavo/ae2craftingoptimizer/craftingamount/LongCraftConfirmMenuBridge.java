/*
 * Declares planning of a key at an exact BigInteger or long product-scaled amount under a
 * strategy, and a getter for the long root amount.
 */
package com.zaldavo.ae2craftingoptimizer.craftingamount;

import appeng.api.networking.crafting.CalculationStrategy;
import appeng.api.stacks.AEKey;

import java.math.BigInteger;

public interface LongCraftConfirmMenuBridge {
    boolean aco$planExact(AEKey what, BigInteger amount, CalculationStrategy strategy);

    boolean aco$planLong(AEKey what, long productScaledAmount, CalculationStrategy strategy);

    long aco$getLongRootAmount();
}
