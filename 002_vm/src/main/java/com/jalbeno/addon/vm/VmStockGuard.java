package com.jalbeno.addon.vm;

import appeng.api.stacks.AEKey;

import java.math.BigInteger;
import java.util.Map;

/**
 * The stocks for which a finished plan still holds: a key that never ran short accepts any stock
 * of at least what the plan drew down; a key that ran short accepts only its old amount; keys the
 * plan never read accept anything.
 */
public final class VmStockGuard {
    /** kind is "short" for a changed key that ran short, "drawn" for a stock below what was drawn. */
    public record Rejection(String kind, AEKey key) {}

    private final Map<AEKey, BigInteger> drawn;
    private final Map<AEKey, BigInteger> fixed;

    VmStockGuard(Map<AEKey, BigInteger> drawn, Map<AEKey, BigInteger> fixed) {
        this.drawn = Map.copyOf(drawn);
        this.fixed = Map.copyOf(fixed);
    }

    /** Null when the stock is accepted. */
    public Rejection rejection(Map<AEKey, BigInteger> stock) {
        for (var entry : fixed.entrySet())
            if (!stock.getOrDefault(entry.getKey(), BigInteger.ZERO).equals(entry.getValue()))
                return new Rejection("short", entry.getKey());
        for (var entry : drawn.entrySet())
            if (stock.getOrDefault(entry.getKey(), BigInteger.ZERO).compareTo(entry.getValue()) < 0)
                return new Rejection("drawn", entry.getKey());
        return null;
    }

    public boolean accepts(Map<AEKey, BigInteger> stock) { return rejection(stock) == null; }
}
