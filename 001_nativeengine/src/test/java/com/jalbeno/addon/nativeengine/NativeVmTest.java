/*
 * Runs NativeVm.calculate end to end through World. The tests check that reads off the server
 * thread happen only inside tick windows, and that a stored plan is reused while the stock guard
 * allows it. They also check that figures wider than a long cap the long view and mark it a
 * simulation while the exact view keeps them. Cancelling the future and stopping the server must
 * each end a calculation, and the profiler must keep one profile per calculation, at most the
 * newest 64.
 */
package com.jalbeno.addon.nativeengine;

import static com.jalbeno.addon.nativeengine.World.amounts;
import static com.jalbeno.addon.nativeengine.World.lastProfile;
import static com.jalbeno.addon.nativeengine.World.stack;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import appeng.api.crafting.IPatternDetails;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.KeyCounter;

import appeng.api.networking.crafting.CalculationStrategy;
import appeng.api.networking.crafting.ICraftingSimulationRequester;
import appeng.crafting.pattern.AEProcessingPattern;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;
import java.util.stream.IntStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class NativeVmTest {
    @AfterEach
    void quietProfiler() {
        NativeVmProfiler.configure(false, false);
    }

    /**
     * Widens AE2's long view so it can be compared with the exact maps.
     */
    private static Map<AEKey, BigInteger> longs(KeyCounter counter) {
        var result = new HashMap<AEKey, BigInteger>();
        counter.forEach(entry -> result.put(entry.getKey(), BigInteger.valueOf(entry.getLongValue())));
        return result;
    }

    @Test
    void plansInTickWindowsAndReusesStoredPlansWithinTheStockGuard() {
        NativeVmProfiler.configure(true, false);
        try (var world = new World()) {
            var ore = world.item("ore");
            var water = world.fluid("water");
            var ingot = world.item("ingot");
            var slag = world.item("slag");
            var plate = world.item("plate");
            var gem = world.item("gem");
            var dye = world.item("dye");
            var gear = world.item("gear");
            // Each smelt takes 1 ore and 250 water and gives an ingot and a slag. 7 smelts use 7
            // ore and 1750 water.
            var smelt = world.processing(List.of(stack(ore, 1), stack(water, 250)), stack(ingot, 1), stack(slag, 1));
            var press = world.processing(List.of(stack(ingot, 2)), stack(plate, 1));
            world.processing(List.of(stack(gem, 1)), stack(plate, 1));
            var assemble = world.processing(List.of(stack(plate, 2), stack(slag, 1), stack(dye, 1), stack(gem, 1)),
                    stack(gear, 1));
            // Dye comes from an emitter, so it shows up as emitted rather than used or missing.
            world.grid.addEmitter(dye);
            world.grid.addStock(ore, 100);
            world.grid.addStock(water, 10_000);
            world.grid.addStock(ingot, 5);

            // 3 gears take 6 plates (12 ingots: 5 stocked, 7 smelted, leaving 7 slag of which 3 are
            // used), 3 emitted dye and 3 missing gems. Bytes: 3 x 6 + 6 x 3 + 7 x 2.25 = 51.75 -> 52.
            var plan = world.plan(gear, 3);
            var exact = plan.exact();
            assertEquals(amounts(ingot, 5, ore, 7, water, 1750), exact.usedItems());
            assertEquals(amounts(dye, 3), exact.emittedItems());
            assertEquals(amounts(gem, 3), exact.missingItems());
            assertEquals(Map.<IPatternDetails, BigInteger>of(assemble, BigInteger.valueOf(3),
                    press, BigInteger.valueOf(6), smelt, BigInteger.valueOf(7)), exact.patternTimes());
            assertEquals(BigInteger.valueOf(52), exact.exactBytes());
            assertEquals(BigInteger.valueOf(3), exact.exactRequestedAmount());
            assertTrue(exact.simulation() && plan.simulation() && plan.multiplePaths());
            assertEquals(stack(gear, 3), plan.finalOutput());
            assertEquals(52, plan.bytes());
            assertEquals(Map.of(assemble, 3L, press, 6L, smelt, 7L), plan.patternTimes());
            assertEquals(exact.usedItems(), longs(plan.usedItems()));
            assertEquals(exact.missingItems(), longs(plan.missingItems()));
            assertEquals(exact.emittedItems(), longs(plan.emittedItems()));

            // Every grid read off the server thread happened while a tick held the server in a window.
            assertTrue(world.workerCalls.get() > 0);
            assertEquals(0, world.callsOutsideWindows.get());
            var first = lastProfile().counters();
            assertTrue(first.get("intervals") > 0 && first.get("reads") > 0);
            // The stock is read once, on the server thread.
            assertEquals(1L, first.get("serverCalls:STOCK"));
            assertEquals(0L, first.get("planReused"));

            // The same request against unchanged stock takes the stored plan without consulting
            // the stock guard.
            assertEquals(exact, world.plan(gear, 3).exact());
            assertEquals(1L, lastProfile().counters().get("planReused"));
            assertEquals(0L, lastProfile().counters().get("stockGuardReused"));

            // Ore never ran short, so more of it keeps the stored plan.
            world.grid.addStock(ore, 100);
            assertEquals(exact, world.plan(gear, 3).exact());
            assertEquals(1L, lastProfile().counters().get("planReused"));
            assertEquals(1L, lastProfile().counters().get("stockGuardReused"));

            // Ingots ran short: one more plans afresh.
            world.grid.addStock(ingot, 1);
            // With 6 ingots stocked, 6 more are smelted for the 12 needed, which uses 6 ore and 6
            // x 250 = 1500 water.
            assertEquals(amounts(ingot, 6, ore, 6, water, 1500), world.plan(gear, 3).exact().usedItems());
            var counters = lastProfile().counters();
            assertEquals(0L, counters.get("planReused"));
            assertEquals(1L, counters.get("stockGuardRejected:short:" + ingot.getId()));
        }
    }

    @Test
    void figuresBeyondALongMakeTheLongViewASimulationAndKeepTheExactOne() {
        try (var world = new World()) {
            var ore = world.item("ore");
            var ingot = world.item("ingot");
            // Each ingot takes 4 ore, so 2^70 ingots emit 2^72 ore.
            var smelt = world.processing(List.of(stack(ore, 4)), stack(ingot, 1));
            world.grid.addEmitter(ore);
            var requested = BigInteger.TWO.pow(70);
            var plan = world.plan(ingot, requested);
            var exact = plan.exact();
            // The emitter covers all the ore, so nothing is missing: the exact view is no
            // simulation, while the long view is one because the figures are wide.
            assertFalse(exact.simulation());
            assertEquals(requested, exact.exactRequestedAmount());
            assertEquals(requested.multiply(BigInteger.valueOf(5)), exact.exactBytes());
            assertEquals(Map.of(ore, requested.shiftLeft(2)), exact.emittedItems());
            assertEquals(Map.of(smelt, requested), exact.patternTimes());
            assertTrue(plan.simulation());
            assertEquals(Long.MAX_VALUE, plan.finalOutput().amount());
            assertEquals(Long.MAX_VALUE, plan.bytes());
            assertEquals(Map.of(smelt, Long.MAX_VALUE), plan.patternTimes());
            assertEquals(Long.MAX_VALUE, plan.emittedItems().get(ore));

            // The crafts fit a long but their outputs do not: widePendingOutputs says simulation.
            var big = world.item("big");
            // Long.MAX_VALUE / 2 per craft gives Long.MAX_VALUE - 1 from two crafts, one short, so
            // 3 crafts are planned. Their count and ore fit a long, but their outputs do not.
            world.processing(List.of(stack(ore, 1)), stack(big, Long.MAX_VALUE / 2));
            var wide = world.plan(big, Long.MAX_VALUE);
            assertEquals(Map.of(ore, BigInteger.valueOf(3)), wide.exact().emittedItems());
            assertFalse(wide.exact().simulation());
            assertTrue(wide.simulation());
        }
    }

    @Test
    void cancellingTheFutureOrStoppingTheServerEndsTheCalculation() throws Exception {
        NativeVmProfiler.configure(true, false);
        try (var world = new World()) {
            var ore = world.item("ore");
            var ingot = world.item("ingot");
            world.processing(List.of(stack(ore, 1)), stack(ingot, 1));
            // This requester keeps the worker inside its first window until it is interrupted.
            var entered = new CountDownLatch(1);
            // Called while the worker holds its first window. It signals entry and then waits on a
            // latch nobody counts down, so it returns only after the interrupt from cancel(true).
            // The interrupt flag is restored before returning.
            ICraftingSimulationRequester stuck = () -> {
                entered.countDown();
                try {
                    new CountDownLatch(1).await();
                } catch (InterruptedException interrupted) {
                    Thread.currentThread().interrupt();
                }
                return null;
            };
            var future = world.start(ingot, BigInteger.ONE, stuck);
            assertTrue(entered.await(10, TimeUnit.SECONDS));
            // Calculation.cancel finishes the profile itself, so it reads cancelled right away,
            // before the worker has wound down.
            assertTrue(future.cancel(true));
            assertEquals("cancelled", lastProfile().outcome());
            assertEquals("cancelled_during_worker", lastProfile().reason());
            // No ore is stocked in this test, so a fresh plan reports it as missing. Planning
            // still works after the cancel.
            assertEquals(Map.of(ore, BigInteger.ONE), world.plan(ingot, 1).exact().missingItems());

            // The server stops right after the request; the worker's first window ends within its
            // first read, so NativeVmMod's stopping listener finds it running and cancels it.
            ICraftingSimulationRequester slow = () -> {
                LockSupport.parkNanos(TimeUnit.MILLISECONDS.toNanos(20));
                return world.requester.getActionSource();
            };
            // The request and the stop both happen in one task on the server, so the calculation
            // is already registered when the stopping listener looks for it.
            var stopped = world.onServer(server -> {
                var calculation = NativeVm.calculate(world.watched, server.overworld(), slow, ingot, BigInteger.ONE,
                        CalculationStrategy.REPORT_MISSING_ITEMS);
                server.stop();
                return calculation;
            });
            world.server.stop();
            assertTrue(stopped.isCancelled());
            assertEquals("cancelled", lastProfile().outcome());
        }
    }

    @Test
    void everyCalculationLeavesOneProfileAndTheNewest64AreKept() throws Exception {
        try (var world = new World()) {
            var ore = world.item("ore");
            var ingot = world.item("ingot");
            world.processing(List.of(stack(ore, 1)), stack(ingot, 1));
            world.grid.addStock(ore, 100);
            NativeVmProfiler.configure(true, false);
            int before = NativeVmProfiler.recent().size();
            world.plan(ingot, 1);
            var plain = lastProfile();
            // The count grows by one until the profiler holds 64 profiles.
            assertEquals(Math.min(64, before + 1), NativeVmProfiler.recent().size());
            assertEquals(List.of(ingot.getId().toString(), "1", "success", "complete"),
                    List.of(plain.output(), plain.requested(), plain.outcome(), plain.reason()));
            for (var phase : List.of("elapsed", "stock", "prepare", "vm", "finalize"))
                assertTrue(plain.nanos().get(phase) >= 0, phase);
            assertTrue(plain.counters().get("instructions") > 0);
            // Without detailed profiling this counter reads -1, and the pattern-type counters are
            // absent.
            assertEquals(-1L, plain.counters().get("producerCacheHits"));
            assertFalse(plain.counters().containsKey("patternType:" + AEProcessingPattern.class.getName()));

            NativeVmProfiler.configure(true, true);
            world.plan(ingot, 2);
            var detailed = lastProfile().counters();
            assertTrue(detailed.get("producerCacheHits") >= 0 && detailed.get("programCacheMisses") > 0);
            assertEquals(1L, detailed.get("patternType:" + AEProcessingPattern.class.getName()));

            NativeVmProfiler.configure(true, false);
            // 70 calculations on one server exceed the 64 kept. Every one is awaited, so all of
            // their profiles are finished before the size is checked.
            var many = world.onServer(server -> IntStream.rangeClosed(1, 70).mapToObj(amount -> NativeVm.calculate(
                    world.watched, server.overworld(), world.requester, ingot, BigInteger.valueOf(amount),
                    CalculationStrategy.REPORT_MISSING_ITEMS)).toList());
            for (var calculation : many) calculation.get(10, TimeUnit.SECONDS);
            assertEquals(64, NativeVmProfiler.recent().size());
        }
    }
}
