/*
 * Keeps byte counts as exact fractions in lowest terms, so fractional costs can be added and
 * multiplied by counts without loss; ceil rounds up to whole bytes only when it is called.
 */
package com.jalbeno.addon.vm;

import java.math.BigInteger;

/**
 * An exact byte count as a fraction in lowest terms; the denominator is positive.
 */
record VmByteCost(BigInteger numerator, BigInteger denominator) {
    static final VmByteCost ZERO = new VmByteCost(BigInteger.ZERO, BigInteger.ONE);

    VmByteCost {
        var gcd = numerator.gcd(denominator);
        // The gcd is zero only when both parts are zero, and then nothing is divided.
        if (gcd.signum() > 0) {
            numerator = numerator.divide(gcd);
            denominator = denominator.divide(gcd);
        }
    }

    VmByteCost add(VmByteCost other) {
        return new VmByteCost(numerator.multiply(other.denominator).add(other.numerator.multiply(denominator)),
                denominator.multiply(other.denominator));
    }

    VmByteCost times(BigInteger count) { return new VmByteCost(numerator.multiply(count), denominator); }

    /** Rounded up to whole bytes. */
    BigInteger ceil() {
        var division = numerator.divideAndRemainder(denominator);
        // With a positive denominator, 61/4 divides to 15 remainder 1, so the result is 16.
        return division[1].signum() > 0 ? division[0].add(BigInteger.ONE) : division[0];
    }
}
