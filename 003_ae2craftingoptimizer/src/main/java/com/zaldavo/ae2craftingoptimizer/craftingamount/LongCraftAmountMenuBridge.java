/*
 * Declares exact BigInteger operations for a craft-amount menu (confirming, setting what to craft,
 * and setting or reading the initial amount), each paired with a long presentation-amount
 * counterpart.
 */
package com.zaldavo.ae2craftingoptimizer.craftingamount;

import appeng.api.stacks.AEKey;

import java.math.BigInteger;

public interface LongCraftAmountMenuBridge {
    void aco$confirmExact(BigInteger amount, boolean abort, boolean alreadyPlanning);

    void aco$setWhatToCraftExact(AEKey what, BigInteger amount);

    void aco$setClientInitialExactAmount(BigInteger amount);

    BigInteger aco$getInitialExactAmount();

    void aco$confirmLong(long presentationAmount, boolean abort, boolean alreadyPlanning);

    void aco$setWhatToCraftLong(AEKey what, long presentationAmount);

    void aco$setClientInitialAmount(long presentationAmount);

    long aco$getInitialAmount();
}
