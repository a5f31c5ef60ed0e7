package com.zaldavo.ae2craftingoptimizer.engine;

import java.math.BigInteger;

public final class BigCountMath {
    /** No exact count is ever wider than this many bits. */
    public static final int HARD_MAXIMUM_BITS = 65536;
    private static final BigInteger HARD_MAXIMUM = BigInteger.ONE.shiftLeft(HARD_MAXIMUM_BITS).subtract(BigInteger.ONE);

    private BigCountMath() {
    }

    /** 2^HARD_MAXIMUM_BITS - 1, the largest count that fits the hard limit. */
    public static BigInteger hardMaximumValue() { return HARD_MAXIMUM; }

    /** Returns the value when it fits min(maximumBits, HARD_MAXIMUM_BITS) bits, otherwise throws naming the label. */
    public static BigInteger requireMaximumBits(BigInteger value, String label, int maximumBits) {
        int limit = Math.min(maximumBits, HARD_MAXIMUM_BITS);
        if (value.bitLength() > limit) {
            throw new IllegalArgumentException(label + " exceeds " + limit + " bits");
        }
        return value;
    }
}
