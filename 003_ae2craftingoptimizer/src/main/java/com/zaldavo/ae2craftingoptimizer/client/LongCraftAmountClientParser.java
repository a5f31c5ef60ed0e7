package com.zaldavo.ae2craftingoptimizer.client;

import com.zaldavo.ae2craftingoptimizer.engine.BigCountMath;

public final class LongCraftAmountClientParser {
    private LongCraftAmountClientParser() {
    }

    /** The bit limit for typed craft amounts. */
    public static int maximumBits() { return BigCountMath.HARD_MAXIMUM_BITS; }
}
