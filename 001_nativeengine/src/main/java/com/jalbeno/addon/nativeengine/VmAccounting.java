package com.jalbeno.addon.nativeengine;

import appeng.api.stacks.AEKey;

import java.math.BigInteger;
import java.util.Map;

/** The accounting a native VM run starts from. */
final class VmAccounting {
    private VmAccounting() {
    }

    /**
     * Network stock per key. A complete snapshot holds every stocked key, so a key it lacks has
     * none; a bounded one knows nothing of the keys it lacks.
     */
    record Stock(Map<AEKey, BigInteger> amounts, boolean complete) {
        Stock {
            amounts = Map.copyOf(amounts);
        }

        BigInteger amount(AEKey key) {
            var amount = amounts.get(key);
            if (amount == null && !complete) throw new IllegalStateException("Key outside the stock snapshot: " + key);
            return amount == null ? BigInteger.ZERO : amount;
        }
    }
}
