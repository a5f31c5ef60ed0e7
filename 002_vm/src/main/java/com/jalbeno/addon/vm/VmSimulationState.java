package com.jalbeno.addon.vm;

import appeng.api.stacks.AEKey;

import java.math.BigInteger;
import java.util.Map;

/**
 * The network stock a plan starts from; complete means the stock is authoritative for every key.
 */
public record VmSimulationState(Map<AEKey, BigInteger> stock, boolean complete) {
    public VmSimulationState {
        stock = Map.copyOf(stock);
    }
}
