package com.jalbeno.addon.vm;

import appeng.api.crafting.IPatternDetails;
import appeng.api.stacks.AEKey;

import java.math.BigInteger;
import java.util.Map;

/**
 * The exact twin of AE2's crafting plan. Pattern times are keyed by the pattern objects the
 * resolvers returned.
 */
public record VmCraftingPlan(Stack finalOutput, BigInteger bytes, boolean simulation, boolean multiplePaths,
        Counter usedItems, Counter emittedItems, Counter missingItems, Map<IPatternDetails, BigInteger> patternTimes) {

    public record Stack(AEKey what, BigInteger amount) {}

    /** Amounts per key, without zero entries. */
    public record Counter(Map<AEKey, BigInteger> quantities) {}
}
