package com.zaldavo.ae2craftingoptimizer.access;

import appeng.api.stacks.AEKey;

import java.math.BigInteger;
import java.util.Map;

public interface CountedPatternBufferSlot {
    /** -1: no counted limit; 0: no room now; otherwise the executions that fit, at most offered. */
    long aco$countedHeadroom(Map<AEKey, BigInteger> singleInputs, long offered);
}
