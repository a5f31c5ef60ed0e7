package com.zaldavo.ae2craftingoptimizer.api.big;

import appeng.api.crafting.IPatternDetails;
import appeng.api.stacks.AEKey;

import java.math.BigInteger;
import java.util.Map;

/** The exact figures of a plan, whatever their size. simulation means something is missing. */
public interface BigIntegerCraftingPlanView {
    boolean simulation();

    BigInteger exactRequestedAmount();

    BigInteger exactBytes();

    Map<IPatternDetails, BigInteger> patternTimes();

    Map<AEKey, BigInteger> usedItems();

    Map<AEKey, BigInteger> missingItems();
}
