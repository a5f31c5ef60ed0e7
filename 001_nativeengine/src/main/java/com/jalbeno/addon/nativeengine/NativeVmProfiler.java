/*
 * Collects profiling records for native VM requests and keeps the newest 64 in one shared history.
 * A caller gets a Session from start, which reads the volatile configuration once, and later calls
 * finish. finish snapshots the session's timing, builds a bounded Profile and appends it under the
 * HISTORY lock. failureOutcome and failureReason turn a throwable's cause chain into a small fixed
 * set of strings. observe wraps diagnostic steps so that their failures are discarded.
 */
package com.jalbeno.addon.nativeengine;

import java.math.BigInteger;
import java.util.ArrayDeque;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;

public final class NativeVmProfiler {
    /**
     * Kept as one immutable record so a reader never mixes enabled and detailed values from two
     * different configure calls.
     */
    private record Configuration(boolean enabled, boolean detailed) {
    }

    private static volatile Configuration configuration = new Configuration(false, false);
    /**
     * Shared by all sessions, with every access synchronized on the deque itself; finish caps it
     * at 64 entries.
     */
    private static final ArrayDeque<Profile> HISTORY = new ArrayDeque<>();

    private NativeVmProfiler() {
    }

    /**
     * Publishes the complete debug configuration atomically. Detailed profiling
     * is only active while profiling itself is enabled.
     */
    public static void configure(boolean enabled, boolean detailed) {
        configuration = new Configuration(enabled, enabled && detailed);
    }

    public static boolean detailed() {
        return configuration.detailed();
    }

    public static List<Profile> recent() {
        synchronized (HISTORY) {
            // Copies under the lock, so callers can iterate the copy while sessions keep
            // appending.
            return List.copyOf(HISTORY);
        }
    }

    public record Profile(long order, String output, String requested, String outcome, String reason,
                          String route, Map<String, Long> nanos, Map<String, Long> counters) {
        /**
         * Every text field passes through bounded, so null becomes an empty string, and both maps
         * are copied into immutable maps.
         */
        public Profile {
            output = bounded(output, 256);
            requested = bounded(requested, 2048);
            outcome = bounded(outcome, 64);
            reason = bounded(reason, 256);
            route = bounded(route, 64);
            nanos = Map.copyOf(nanos);
            counters = Map.copyOf(counters);
        }

        public String optimizationEligibility() {
            return "not_applicable";
        }

        public String fallbackReason() {
            return "not_applicable";
        }
    }

    private static String bounded(String value, int limit) {
        if (value == null) return "";
        // The ellipsis counts toward the limit: with limit 256, a 300-character value keeps its
        // first 253 characters plus three dots.
        return value.length() <= limit ? value : value.substring(0, limit - 3) + "...";
    }

    /** Creates a session that is inert unless profiling is currently enabled. */
    static Session start(long order, String output, String requested, NativeVmTiming timing) {
        // The session keeps this enabled flag even if configure changes it later.
        return new Session(configuration.enabled(), order, output, requested, timing);
    }

    /**
     * Labels are only formatted when profiling is enabled. Observation failure
     * intentionally loses only diagnostic data.
     */
    static Session start(long order, Supplier<String> output, BigInteger requested) {
        // One read of the volatile field keeps enabled and detailed consistent for this session.
        Configuration selected = configuration;
        NativeVmTiming timing = new NativeVmTiming(System::nanoTime, selected.detailed());
        // When profiling is disabled, the output supplier is never called and the number is never
        // formatted.
        if (!selected.enabled()) return new Session(false, order, "", "", timing);
        // A label stays UNKNOWN if its computation throws, because observe swallows the failure.
        String[] labels = {"UNKNOWN", "UNKNOWN"};
        observe(() -> {
            labels[0] = bounded(output.get(), 256);
            // Numbers wider than 4096 bits are reported by bit length only; narrower ones print in
            // well under the 2048-character bound applied by Session.
            labels[1] = requested.bitLength() > 4096
                    ? "bits=" + requested.bitLength() : requested.toString();
        });
        return new Session(true, order, labels[0], labels[1], timing);
    }

    /** Stable terminal vocabulary that never canonicalizes exception messages. */
    static String failureOutcome(Throwable failure) {
        return failureReason(failure).equals("planning_cancelled") ? "cancelled" : "failed";
    }

    static String failureReason(Throwable failure) {
        // Follows at most 16 cause links, so even a cyclic chain ends; the first cancellation or
        // stale-snapshot match wins, and otherwise the result is exception.
        for (int depth = 0; failure != null && depth < 16; depth++, failure = failure.getCause()) {
            if (failure instanceof CancellationException
                    || failure.getClass().getName().equals(
                    "com.zaldavo.ae2craftingoptimizer.engine.PlanningCancelledException"))
                return "planning_cancelled";
            if (failure.getClass().getName().equals(
                    "com.zaldavo.ae2craftingoptimizer.engine.StalePlanningSnapshotException"))
                return "generation_changed";
        }
        return "exception";
    }

    /** Best-effort observation; any failure is swallowed. */
    static void observe(Runnable observation) {
        try {
            observation.run();
        } catch (Throwable ignored) {
            // Diagnostics must never turn accepted work into failed work.
        }
    }

    static final class Session {
        private final boolean enabled;
        private final long order;
        private final String output;
        private final String requested;
        private final NativeVmTiming timing;
        private final AtomicBoolean terminal = new AtomicBoolean();

        Session(boolean enabled, long order, String output, String requested, NativeVmTiming timing) {
            this.enabled = enabled;
            this.order = order;
            this.output = bounded(output, 256);
            this.requested = bounded(requested, 2048);
            this.timing = timing;
        }

        NativeVmTiming timing() {
            return timing;
        }

        boolean enabled() {
            return enabled;
        }

        void finish(String outcome, String reason) {
            // Only the first finish on an enabled session records anything; compareAndSet makes
            // later or concurrent calls return at once.
            if (!enabled || !terminal.compareAndSet(false, true)) return;
            observe(() -> {
            timing.terminal(outcome.equals("cancelled"));
            NativeVmTiming.Snapshot snapshot = timing.snapshot();
            Profile profile = new Profile(order, output, requested, outcome, reason,
                    "vm-native", snapshot.nanos(), snapshot.counters());
            synchronized (HISTORY) {
                // Drops the oldest profile before adding, so the history never exceeds 64 entries.
                if (HISTORY.size() == 64) HISTORY.removeFirst();
                HISTORY.addLast(profile);
            }
            });
        }
    }
}
