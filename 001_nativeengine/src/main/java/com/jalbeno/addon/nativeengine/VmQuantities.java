package com.jalbeno.addon.nativeengine;

import appeng.api.stacks.AEKey;

import java.math.BigInteger;
import java.util.Map;

/**
 * What one VM run planned, with crafts keyed by pattern id. requested is the amount the plan
 * makes, integerCharges its bytes; the last three are profiler figures, not accounting.
 */
record VmQuantities(AEKey root, BigInteger requested, Map<String, BigInteger> crafts,
        Map<AEKey, BigInteger> used, Map<AEKey, BigInteger> emitted, Map<AEKey, BigInteger> missing,
        BigInteger integerCharges, Map<AEKey, BigInteger> stackCharges, boolean multiplePaths,
        long instructions, long work, long skippedIterations) {
}
