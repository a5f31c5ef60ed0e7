/*
 * Exercises NativeVmBenchmark from arming a capture to replaying it. An armed capture is claimed
 * by the next plan. Its order can then be replayed on both the VM and AE2's planner and reported.
 * Each refusal carries a status: another replay still running, a cancel, a one-millisecond
 * timeout, the detailed profiler, a pattern outside the replayable subset and an unknown order.
 * quietProfiler turns the profiler off after the test.
 */
package com.jalbeno.addon.nativeengine;

import static com.jalbeno.addon.nativeengine.NativeVmBenchmark.Status.BUSY;
import static com.jalbeno.addon.nativeengine.NativeVmBenchmark.Status.CANCELLED;
import static com.jalbeno.addon.nativeengine.NativeVmBenchmark.Status.MATCH;
import static com.jalbeno.addon.nativeengine.NativeVmBenchmark.Status.PROFILER_ENABLED;
import static com.jalbeno.addon.nativeengine.NativeVmBenchmark.Status.TIMEOUT;
import static com.jalbeno.addon.nativeengine.NativeVmBenchmark.Status.UNAVAILABLE;
import static com.jalbeno.addon.nativeengine.NativeVmBenchmark.Status.UNSUPPORTED;
import static com.jalbeno.addon.nativeengine.World.stack;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import appeng.api.stacks.GenericStack;
import appeng.crafting.pattern.AEProcessingPattern;

import com.extendedae_plus.api.crafting.ScaledProcessingPattern;

import java.math.BigInteger;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class NativeVmBenchmarkTest {
    @AfterEach
    void quietProfiler() {
        NativeVmProfiler.configure(false, false);
    }

    /**
     * Takes the newest capture, which sits at the end of the list.
     */
    private static NativeVmBenchmark.CaptureSummary lastCapture() {
        var captures = NativeVmBenchmark.captures();
        return captures.get(captures.size() - 1);
    }

    private static NativeVmBenchmark.Result replay(long order, long timeoutMillis) throws Exception {
        return NativeVmBenchmark.benchmark(order, timeoutMillis).get(30, TimeUnit.SECONDS);
    }

    @Test
    void anArmedCaptureReplaysOnBothPlannersAndRefusalsSayWhy() throws Exception {
        try (var world = new World()) {
            // k(i) takes k(i+1) and l(i+1), and l(i) takes k(i): 2^12 of k12 make one k0 through a
            // processing-only graph whose replay takes long enough to be busy, cancelled or timed out.
            int depth = 12;
            // With depth 12 the graph has 24 processing patterns, one for each k(i) and l(i + 1).
            // 4096 k12 are stocked, exactly what one k0 needs.
            for (int i = 0; i < depth; i++) {
                world.processing(List.of(stack(world.item("k" + (i + 1)), 1), stack(world.item("l" + (i + 1)), 1)),
                        stack(world.item("k" + i), 1));
                world.processing(List.of(stack(world.item("k" + (i + 1)), 1)), stack(world.item("l" + (i + 1)), 1));
            }
            world.grid.addStock(world.item("k" + depth), 1L << depth);
            // Arming succeeds only while no capture is armed, and the plan below claims the arm.
            assertTrue(NativeVmBenchmark.armNextCapture());
            assertFalse(NativeVmBenchmark.armNextCapture());
            world.plan(world.item("k0"), 1);
            assertFalse(NativeVmBenchmark.captureArmed());
            var capture = lastCapture();
            assertTrue(capture.supported(), capture.reason());
            long order = capture.order();

            var matched = replay(order, 10_000);
            assertEquals(MATCH, matched.status(), matched.differences().toString());
            assertEquals(matched.vm(), matched.ae2());
            assertEquals(BigInteger.ONE, matched.vm().output());
            assertEquals(2 * depth, matched.vm().patterns().size());
            // The match is stored and report returns the same result for the order.
            assertEquals(matched, NativeVmBenchmark.report(order).orElseThrow());

            // This replay is started but not awaited, so the second replay finds it running and
            // answers BUSY.
            var running = NativeVmBenchmark.benchmark(order);
            assertEquals(BUSY, replay(order, 10_000).status());
            assertTrue(NativeVmBenchmark.cancel());
            assertTrue(running.isCancelled());
            // cancel returns before the replay thread stops. The test polls for up to 10 seconds
            // until none is running, and only then is the CANCELLED report there to read.
            for (long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
                    NativeVmBenchmark.running() && System.nanoTime() < end; ) Thread.sleep(1);
            assertEquals(CANCELLED, NativeVmBenchmark.report(order).orElseThrow().status());

            // A one-millisecond limit is shorter than this graph's replay, so it ends as TIMEOUT
            // and is the newest entry in recent.
            var timedOut = replay(order, 1);
            assertEquals(TIMEOUT, timedOut.status());
            assertEquals(timedOut, NativeVmBenchmark.recent().get(NativeVmBenchmark.recent().size() - 1));
            // Replays are refused while the profiler is configured (true, true).
            NativeVmProfiler.configure(true, true);
            assertEquals(PROFILER_ENABLED, replay(order, 10_000).status());
            NativeVmProfiler.configure(false, false);

            // A scaled pattern is outside the replayable subset: its capture says so.
            var ore = world.item("ore");
            var dust = world.item("dust");
            world.grid.addPatterns(new ScaledProcessingPattern(new AEProcessingPattern(world.definition(),
                    new GenericStack[] {stack(ore, 1)}, new GenericStack[] {stack(dust, 1)}), 2));
            assertTrue(NativeVmBenchmark.armNextCapture());
            world.plan(dust, 1);
            var unsupported = lastCapture();
            assertFalse(unsupported.supported());
            assertTrue(unsupported.reason().startsWith("UNSUPPORTED_PATTERN"), unsupported.reason());
            assertEquals("UNKNOWN", unsupported.fingerprint());
            // The unsupported capture is refused with its own reason, and the refusal is not
            // stored as a report for that order.
            var refused = replay(unsupported.order(), 10_000);
            assertEquals(List.of(UNSUPPORTED, unsupported.reason()), List.of(refused.status(), refused.reason()));
            // No capture has order -1, so it is UNAVAILABLE.
            assertEquals(UNAVAILABLE, replay(-1, 10_000).status());
            assertTrue(NativeVmBenchmark.report(unsupported.order()).isEmpty());
        }
    }
}
