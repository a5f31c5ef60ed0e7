/*
 * Checks code that needs no server: the craft amount expression parser with its unit scaling and
 * bit limits, the BigCountMath limits, ProfilerSnapshot's JSON round trip and caps, and the
 * ProfilerRequestLimiter. Parsing goes through CraftAmountExpression.parse with one shared
 * DecimalFormat. That format uses Locale.ROOT grouping, so "1,000" reads as 1000. It also parses
 * to BigDecimal, so decimal inputs are exact before they are scaled.
 */
package com.zaldavo.ae2craftingoptimizer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zaldavo.ae2craftingoptimizer.craftingamount.CraftAmountExpression;
import com.zaldavo.ae2craftingoptimizer.diagnostics.ProfilerSnapshot;
import com.zaldavo.ae2craftingoptimizer.diagnostics.network.ProfilerRequestLimiter;
import com.zaldavo.ae2craftingoptimizer.engine.BigCountMath;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import org.junit.jupiter.api.Test;

class TextAndProfilerTest {
    private static final DecimalFormat FORMAT = new DecimalFormat("#,##0.###", DecimalFormatSymbols.getInstance(Locale.ROOT));

    static {
        FORMAT.setParseBigDecimal(true);
    }

    /**
     * perUnit scales the parsed value before rounding; bits caps the bit length of the result.
     */
    private static Optional<BigInteger> parse(String text, int perUnit, int bits) {
        return CraftAmountExpression.parse(text, FORMAT, perUnit, bits);
    }

    /**
     * Defaults: units of 1 and a 64-bit limit, so fractional results are rejected.
     */
    private static Optional<BigInteger> parse(String text) { return parse(text, 1, 64); }

    @Test
    void expressionsFollowPrecedenceSignsAndBrackets() {
        assertEquals(Optional.of(BigInteger.valueOf(7)), parse("1+2*3"));
        assertEquals(Optional.of(BigInteger.valueOf(9)), parse("(1 + 2) * 3"));
        assertEquals(Optional.of(BigInteger.valueOf(3)), parse("8-3-2"));
        // Powers associate to the right: 2^3^2 = 2^9 = 64.
        assertEquals(Optional.of(BigInteger.valueOf(64)), parse("2^3^2"));
        // A leading "=" is accepted, and unary minus binds looser than ^: -(2^2)+8 = 4. Without
        // the +8 the result, -4, is rejected below.
        assertEquals(Optional.of(BigInteger.valueOf(4)), parse("=-2^2+8"));
        assertEquals(Optional.of(BigInteger.valueOf(6)), parse("-(-3)*2"));
        assertEquals(Optional.of(BigInteger.valueOf(1000)), parse("1,000"));
        // Rejected: results that are not positive (-4, 0), fractions at units of 1 (2.5), division
        // by zero, unbalanced brackets, a dangling operator, empty text, a negative exponent and
        // an unknown symbol.
        for (String bad : new String[] {"-2^2", "0", "2.5", "1/0", "(1+2", "1+2)", "1+", "", "2^-1", "x"}) {
            assertEquals(Optional.empty(), parse(bad), bad);
        }
    }

    @Test
    void unitsRoundUpAndLimitsHold() {
        // 1.5 × 1000 = 1500 exactly; 0.0015 × 1000 = 1.5 rounds up to 2, and 1/3 × 1000 = 333.3…
        // rounds up to 334.
        assertEquals(Optional.of(BigInteger.valueOf(1500)), parse("1.5", 1000, 64));
        assertEquals(Optional.of(BigInteger.valueOf(2)), parse("0.0015", 1000, 64));
        assertEquals(Optional.of(BigInteger.valueOf(334)), parse("1/3", 1000, 64));
        assertEquals(Optional.empty(), parse("1", 0, 64));
        // 255 fits in 8 bits; 256 needs 9 and is rejected.
        assertEquals(Optional.of(BigInteger.valueOf(255)), parse("255", 1, 8));
        assertEquals(Optional.empty(), parse("256", 1, 8));
        assertEquals(Optional.of(BigInteger.TEN.pow(40)), parse("10^40", 1, BigCountMath.HARD_MAXIMUM_BITS));
        // Rejected even with the bit limit at Integer.MAX_VALUE.
        assertEquals(Optional.empty(), parse("2^65536", 1, Integer.MAX_VALUE));
        // One character over MAXIMUM_CHARACTERS is rejected.
        assertEquals(Optional.empty(), parse("1" + "0".repeat(CraftAmountExpression.MAXIMUM_CHARACTERS)));
        assertEquals(BigCountMath.HARD_MAXIMUM_BITS, BigCountMath.hardMaximumValue().bitLength());
        assertThrows(IllegalArgumentException.class, () -> BigCountMath.requireMaximumBits(BigInteger.valueOf(256), "x", 8));
    }

    @Test
    void snapshotsRoundTripThroughJsonWithinTheirCaps() {
        var sample = new ProfilerSnapshot.Sample(7, "t:plate", "10", "success", "complete", "vm-native",
                Map.of("elapsed", 1_500_000L), Map.of("compileHits", 3L, "compileMisses", 1L));
        var snapshot = new ProfilerSnapshot(true, true, true, false, java.util.List.of(sample));
        assertEquals(snapshot, ProfilerSnapshot.decodeJson(snapshot.encodeJson()));
        // compileHits 3 and compileMisses 1 give 3 / 4 = 75.0%, printed with the formula.
        assertEquals("75.0% (3 / (3 + 1))", sample.cacheEfficiency("compile"));
        assertEquals("enabled=false detailed=false available=true samples=0", new ProfilerSnapshot(false, true, true, false,
                java.util.List.of()).statusText());
        // More than MAX_HISTORY samples is refused at construction.
        assertThrows(IllegalArgumentException.class, () -> new ProfilerSnapshot(true, false, true, false,
                Collections.nCopies(ProfilerSnapshot.MAX_HISTORY + 1, sample)));

        // Oversized text is cut, and samples are dropped from the front until the JSON fits.
        var big = new ProfilerSnapshot.Sample(1, "x".repeat(10_000), "9".repeat(5_000), "o", "r", "route", Map.of(), Map.of());
        assertEquals(ProfilerSnapshot.MAX_TEXT, big.output().length());
        assertEquals(ProfilerSnapshot.MAX_REQUESTED_TEXT, big.requested().length());
        var many = new ArrayList<ProfilerSnapshot.Sample>();
        // Each sample carries two maps of 200 keys of about 153 characters each, roughly 60 KB of
        // key text per sample, so MAX_HISTORY of them must be cut to fit MAX_JSON_BYTES.
        for (int i = 0; i < ProfilerSnapshot.MAX_HISTORY; i++) {
            var wide = new java.util.TreeMap<String, Long>();
            for (int k = 0; k < 200; k++) wide.put("k".repeat(150) + k, (long) k);
            many.add(new ProfilerSnapshot.Sample(i, "o" + i, "1", "o", "r", "route", wide, wide));
        }
        byte[] json = new ProfilerSnapshot(true, false, true, false, many).encodeJson();
        assertTrue(json.length <= ProfilerSnapshot.MAX_JSON_BYTES);
        var decoded = ProfilerSnapshot.decodeJson(json);
        assertTrue(decoded.truncated());
        assertTrue(decoded.profiles().size() < many.size());
        // The first decoded sample's nanos map holds exactly MAX_MAP_ENTRIES of its 200 entries.
        assertEquals(ProfilerSnapshot.MAX_MAP_ENTRIES, decoded.profiles().get(0).nanos().size());
        // Line breaks and § become spaces; a null input becomes UNKNOWN.
        assertEquals("a b c", ProfilerSnapshot.boundedText("a\nb§c", 10));
        assertEquals(ProfilerSnapshot.UNKNOWN, ProfilerSnapshot.boundedText(null, 10));
        assertFalse(new String(json, StandardCharsets.UTF_8).isEmpty());
    }

    @Test
    void theLimiterLetsAnOperatorThroughOncePerSecond() {
        var limiter = new ProfilerRequestLimiter<String>();
        // A non-operator and a null key are both refused, even at time 0.
        assertFalse(limiter.tryAcquire("guest", false, 0));
        assertFalse(limiter.tryAcquire(null, true, 0));
        assertTrue(limiter.tryAcquire("op", true, 0));
        // Limits are kept per key: "op" is refused 0.5 s after its first pass while "other" gets
        // through, and "op" passes again once INTERVAL_NANOS have gone by.
        assertFalse(limiter.tryAcquire("op", true, 500_000_000L));
        assertTrue(limiter.tryAcquire("other", true, 500_000_000L));
        assertTrue(limiter.tryAcquire("op", true, ProfilerRequestLimiter.INTERVAL_NANOS));
    }
}
