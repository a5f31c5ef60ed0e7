package com.jalbeno.addon.nativeengine;

import appeng.api.crafting.IPatternDetails;
import appeng.api.networking.crafting.ICraftingPlan;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.GenericStack;
import appeng.api.stacks.KeyCounter;

import java.math.BigInteger;
import java.util.Map;

/**
 * The plan NativeVm returns: AE2's long view, and the exact figures it was built from. When a
 * figure does not fit a long, the long view is capped at Long.MAX_VALUE and says simulation, so
 * AE2 never submits it.
 */
public record NativeVmPlan(GenericStack finalOutput, long bytes, boolean simulation, boolean multiplePaths,
        KeyCounter usedItems, KeyCounter emittedItems, KeyCounter missingItems,
        Map<IPatternDetails, Long> patternTimes, Exact exact) implements ICraftingPlan {

    /** The whole figures; simulation here means only that something is missing. */
    public record Exact(boolean simulation, BigInteger exactRequestedAmount, BigInteger exactBytes,
            Map<IPatternDetails, BigInteger> patternTimes, Map<AEKey, BigInteger> usedItems,
            Map<AEKey, BigInteger> missingItems, Map<AEKey, BigInteger> emittedItems) {
    }
}
