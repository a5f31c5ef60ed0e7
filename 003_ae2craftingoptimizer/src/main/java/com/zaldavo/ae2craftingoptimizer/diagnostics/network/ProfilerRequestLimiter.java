/*
 * Allows each identity at most one request per second; for example, after a request at time 0, one
 * at 0.5 s is refused and one at 1.0 s passes. Non-operators and null identities are always
 * refused.
 */
package com.zaldavo.ae2craftingoptimizer.diagnostics.network;

import java.util.Map;
import java.util.WeakHashMap;

public final class ProfilerRequestLimiter<T> {
    public static final long INTERVAL_NANOS = 1_000_000_000L;
    private final Map<T, Long> lastRequests = new WeakHashMap<>();

    public boolean tryAcquire(final T identity, final boolean operator, final long now) {
        if (!operator || identity == null) return false;
        Long previous = lastRequests.get(identity);
        if (previous != null && now - previous < INTERVAL_NANOS) return false;
        lastRequests.put(identity, now);
        return true;
    }
}
