package com.zaldavo.ae2craftingoptimizer.api.batch;

import appeng.api.crafting.IPatternDetails;
import appeng.api.stacks.AEKey;

import java.math.BigInteger;
import java.util.Map;

/** A provider that can take many executions of a pattern at once. */
public interface CountedPatternBatchTarget {
    /** -1: not handled by the counted path; 0: no executions now; otherwise the executions allowed, at most offered. */
    long aco$countedExecutionLimit(IPatternDetails pattern, Map<AEKey, BigInteger> singleInputs, long offered);
}
