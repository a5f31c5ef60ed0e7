/*
 * Links the profiler settings to NativeVmProfiler and copies its recent profiles into a
 * ProfilerSnapshot. configure pushes the two config flags. snapshot keeps at most
 * ProfilerSnapshot.MAX_HISTORY of the newest profiles through copyOf, and marks the snapshot
 * truncated if older profiles were dropped or a copy differs. A LinkageError or RuntimeException
 * from the profiler is ignored in configure; in snapshot it gives an empty snapshot whose third
 * flag is false.
 */
package com.zaldavo.ae2craftingoptimizer.diagnostics;

import com.jalbeno.addon.nativeengine.NativeVmProfiler;
import com.zaldavo.ae2craftingoptimizer.config.ACOConfig;

import java.util.ArrayList;
import java.util.List;

public final class ProfilerBridge {
    private ProfilerBridge() {
    }

    /**
     * Failures are swallowed, so a failing profiler leaves the settings unapplied without breaking
     * the caller.
     */
    public static void configure() {
        try {
            NativeVmProfiler.configure(ACOConfig.profilerEnabled(), ACOConfig.profilerDetailedEnabled());
        } catch (LinkageError | RuntimeException ignored) {
        }
    }

    public static ProfilerSnapshot snapshot() {
        boolean enabled = ACOConfig.profilerEnabled();
        boolean detailed = ACOConfig.profilerDetailedEnabled();
        try {
            List<NativeVmProfiler.Profile> values = NativeVmProfiler.recent();
            List<ProfilerSnapshot.Sample> samples = new ArrayList<>();
            // Already true when more than MAX_HISTORY profiles exist; the loop can only add copy
            // differences to it.
            boolean sourceTruncated = values.size() > ProfilerSnapshot.MAX_HISTORY;
            for (int i = Math.max(0, values.size() - ProfilerSnapshot.MAX_HISTORY); i < values.size(); i++) {
                NativeVmProfiler.Profile value = values.get(i);
                ProfilerSnapshot.Sample sample = copyOf(value);
                // Any field changed by the copy counts as truncation.
                sourceTruncated |= !sample.output().equals(value.output())
                        || !sample.requested().equals(value.requested())
                        || !sample.outcome().equals(value.outcome())
                        || !sample.reason().equals(value.reason())
                        || !sample.route().equals(value.route())
                        || !sample.nanos().equals(value.nanos())
                        || !sample.counters().equals(value.counters());
                samples.add(sample);
            }
            return new ProfilerSnapshot(enabled, detailed, true, sourceTruncated, samples);
        } catch (LinkageError | RuntimeException unavailable) {
            return new ProfilerSnapshot(enabled, detailed, false, false, List.of());
        }
    }

    static ProfilerSnapshot.Sample copyOf(NativeVmProfiler.Profile value) {
        return new ProfilerSnapshot.Sample(value.order(), value.output(), value.requested(), value.outcome(),
                value.reason(), value.route(), value.nanos(), value.counters(), value.optimizationEligibility(),
                value.fallbackReason());
    }
}
