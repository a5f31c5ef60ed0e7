/*
 * Plans crafting requests in two stages. calculate, on the server thread, copies the grid's
 * positive stock into a complete snapshot, wraps a Worker in a Calculation future, registers it in
 * RUNNING and starts a daemon thread. At the END of each server tick, tick gives every running
 * calculation of that server a world-access window through its NativeVmAccess, and the worker
 * reads the world only inside those windows. The worker prepares a planning context, plans with
 * BigInteger figures and turns them into a NativeVmPlan. Success, failure and cancellation each
 * call session.finish, and cancelServer cancels a server's calculations and clears the stored
 * plans.
 */
package com.jalbeno.addon.nativeengine;

import appeng.api.crafting.IPatternDetails;
import appeng.api.networking.IGrid;
import appeng.api.networking.crafting.CalculationStrategy;
import appeng.api.networking.crafting.ICraftingPlan;
import appeng.api.networking.crafting.ICraftingSimulationRequester;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.GenericStack;
import appeng.api.stacks.KeyCounter;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.TickEvent;

/**
 * Plans crafting requests with the exact VM. The stock is read on the server thread; planning runs
 * on a worker thread that reads the world only inside the windows server ticks grant it.
 */
public final class NativeVm {
    /** Exclusive world access granted per server tick to each waiting worker. */
    private static final int WINDOW_MICROS = 5_000;
    /**
     * Supplies order numbers; incrementAndGet makes the first one 1. The order names the profile
     * session, the worker thread and any benchmark snapshot the worker attaches.
     */
    private static final AtomicLong ORDERS = new AtomicLong();
    /** Calculations not yet done; each removes itself when it ends. */
    private static final Set<Calculation> RUNNING = ConcurrentHashMap.newKeySet();

    private NativeVm() {
    }

    /**
     * Must be called on the server thread of the level. The future's cancel(true) stops the
     * worker at its next checkpoint; a cancelled or failed calculation still finishes its profile.
     */
    public static Future<ICraftingPlan> calculate(IGrid grid, Level level, ICraftingSimulationRequester requester,
            AEKey what, BigInteger amount, CalculationStrategy strategy) {
        long order = ORDERS.incrementAndGet();
        // The session starts before any check, so even a refusal from the server-thread test below
        // ends in a profile through the catch at the bottom. The output id is handed over as a
        // supplier rather than a built string.
        var session = NativeVmProfiler.start(order, () -> what.getId().toString(), amount);
        var timing = session.timing();
        try {
            var server = level.m_7654_();
            // An exception thrown here reaches the catch below like any other failure, so the
            // profile is finished before it propagates.
            if (server == null || !server.m_18695_())
                throw new IllegalStateException("Native VM planning must be requested on the server thread");
            // The stock is read right here on the server thread, so initialization never queues.
            timing.initializationSubmitted();
            timing.initializationStarted();
            // Only entries with a positive long value go in. The snapshot is built as complete, so
            // Stock.amount reads a key it lacks as zero instead of throwing.
            var amounts = new HashMap<AEKey, BigInteger>();
            try (var phase = timing.phase(NativeVmTiming.Phase.STOCK)) {
                long started = timing.now();
                for (var entry : grid.getStorageService().getCachedInventory())
                    if (entry.getLongValue() > 0) amounts.put(entry.getKey(), BigInteger.valueOf(entry.getLongValue()));
                // Counted as the single STOCK server call; NativeVmTest expects exactly one per
                // calculation.
                timing.serverFinished(NativeVmTiming.ServerCall.STOCK, started, started, timing.now());
            }
            // The same flag is read by NativeVmAccess through cancelled::get and set by
            // Calculation.cancel. This is how a cancel reaches the worker at its next checkpoint.
            var cancelled = new AtomicBoolean();
            var access = new NativeVmAccess(System::nanoTime, cancelled::get);
            // REPORT_MISSING_ITEMS and every other strategy except CRAFT_LESS plan with craftLess
            // false.
            var calculation = new Calculation(server, session, access, cancelled, new Worker(order, session,
                    access, new VmAccounting.Stock(amounts, true), grid, level, requester, what, amount,
                    strategy == CalculationStrategy.CRAFT_LESS));
            // The calculation joins RUNNING before its thread starts, so tick can grant windows
            // and cancelServer can find it from the first tick. Calculation.done takes it out
            // again.
            RUNNING.add(calculation);
            timing.workerSubmitted(true);
            var thread = new Thread(calculation, "AE2-VM-native-" + order);
            // As a daemon, a worker waiting for windows that never come does not keep the JVM
            // alive after the server stops.
            thread.setDaemon(true);
            thread.start();
            return calculation;
        } catch (RuntimeException | Error failure) {
            // Nothing else has taken the session yet, so it is finished here before the failure is
            // rethrown to the caller.
            session.finish(NativeVmProfiler.failureOutcome(failure), NativeVmProfiler.failureReason(failure));
            throw failure;
        }
    }

    /** Cancels every calculation of the server and drops the stored plans, which name its grids. */
    public static void cancelServer(MinecraftServer server) {
        // RUNNING is a concurrent set, so calculations that end and remove themselves during this
        // loop do not break the iteration.
        for (var calculation : RUNNING)
            if (calculation.server == server) calculation.cancel(true);
        // The stored plans are cleared as a whole, for every server, not only for the one
        // stopping.
        NativeVmPlanningContext.clearReusablePlans();
    }

    /** At the end of each server tick, grants every waiting worker of that server one window. */
    static void tick(TickEvent.ServerTickEvent event) {
        // Server ticks fire both a START and an END event. Without this check each calculation
        // would get two windows per tick.
        if (event.phase != TickEvent.Phase.END) return;
        for (var calculation : RUNNING)
            if (calculation.server == event.getServer()) calculation.access.simulateFor(WINDOW_MICROS);
    }

    /**
     * A FutureTask that also carries what cancel needs to end the calculation from outside the
     * worker: the server it belongs to, its profile, its access and its cancel flag.
     */
    private static final class Calculation extends FutureTask<ICraftingPlan> {
        final MinecraftServer server;
        final NativeVmProfiler.Session session;
        final NativeVmAccess access;
        final AtomicBoolean cancelled;

        Calculation(MinecraftServer server, NativeVmProfiler.Session session, NativeVmAccess access,
                AtomicBoolean cancelled, Callable<ICraftingPlan> worker) {
            super(worker);
            this.server = server;
            this.session = session;
            this.access = access;
            this.cancelled = cancelled;
        }

        /** The profile is finished here, so it says cancelled even while the worker winds down. */
        @Override
        public boolean cancel(boolean interrupt) {
            // super.cancel returns false once the task has completed or was already cancelled. In
            // that case the profile is left as the worker or the earlier cancel finished it.
            if (!super.cancel(interrupt)) return false;
            // The flag is set before the profile and the access are ended, so any checkpoint the
            // worker reaches from here on sees the cancel.
            cancelled.set(true);
            session.finish("cancelled", session.timing().cancellationReason());
            // The worker's finally block also calls finish. Calling it here does not wait for the
            // worker to get there.
            access.finish();
            return true;
        }

        @Override
        protected void done() {
            // FutureTask calls done on success, on failure and on cancel, so each of these ends
            // the calculation's place in RUNNING.
            RUNNING.remove(this);
        }
    }

    /**
     * Runs on the calculation's own thread. The stock is already a snapshot, so only the context's
     * reads through access touch the world.
     */
    private record Worker(long order, NativeVmProfiler.Session session, NativeVmAccess access,
            VmAccounting.Stock stock, IGrid grid, Level level, ICraftingSimulationRequester requester,
            AEKey what, BigInteger amount, boolean craftLess) implements Callable<ICraftingPlan> {
        @Override
        public ICraftingPlan call() {
            var timing = session.timing();
            try {
                timing.ae2Scheduled(access);
                var context = new NativeVmPlanningContext(grid, level, requester, stock, access, timing);
                try (var phase = timing.phase(NativeVmTiming.Phase.PREPARE)) {
                    context.prepare(what);
                }
                // A closed catalog answers everything the VM asks, so the server gets its window back.
                if (!context.requiresLiveAccess()) {
                    access.releaseForArithmetic();
                    timing.graphScheduled();
                }
                // claimCapture takes the armed capture, so one arming yields at most one snapshot.
                // NativeVmBenchmarkTest checks that a second arm is refused and that the arm is
                // gone after one plan.
                if (NativeVmBenchmark.claimCapture()) {
                    try (var phase = timing.phase(NativeVmTiming.Phase.DIAGNOSTIC_CAPTURE)) {
                        NativeVmBenchmark.attach(order, context.benchmarkSnapshot(what, amount, craftLess));
                    }
                }
                // The work callback is a no-op here; nothing watches progress.
                var quantities = context.plan(what, amount, craftLess, work -> { });
                timing.planResult(!quantities.missing().isEmpty());
                NativeVmPlan plan;
                try (var phase = timing.phase(NativeVmTiming.Phase.FINALIZE)) {
                    plan = plan(context, quantities);
                }
                timing.workerFinished();
                // A plan with missing items still counts as a success; only the reason tells it
                // apart.
                session.finish("success", timing.materialMissing() ? "missing_items" : "complete");
                return plan;
            } catch (RuntimeException | Error failure) {
                timing.workerFinished();
                var outcome = NativeVmProfiler.failureOutcome(failure);
                var recorded = timing.failureReason(failure);
                // A cancellation takes the reason timing recorded for it. Any other failure
                // prefers a reason timing captured, then the one the profiler derives from the
                // exception.
                session.finish(outcome, outcome.equals("cancelled") ? timing.cancellationReason()
                        : recorded != null ? recorded : NativeVmProfiler.failureReason(failure));
                throw failure;
            } finally {
                access.finish();
            }
        }
    }

    /** AE2's view of the quantities: long figures, capped and marked simulation when any is wider. */
    private static NativeVmPlan plan(NativeVmPlanningContext context, VmQuantities quantities) {
        var bindings = context.bindings();
        var exactTimes = new LinkedHashMap<IPatternDetails, BigInteger>();
        quantities.crafts().forEach((id, count) -> exactTimes.merge(bindings.get(id), count, BigInteger::add));
        var figures = new ArrayList<>(List.of(quantities.requested(), quantities.integerCharges()));
        figures.addAll(exactTimes.values());
        for (var amounts : List.of(quantities.used(), quantities.emitted(), quantities.missing()))
            figures.addAll(amounts.values());
        // widePendingOutputs covers crafts that fit a long but whose outputs do not. NativeVmTest
        // shows 3 crafts of Long.MAX_VALUE / 2 each.
        boolean wide = context.widePendingOutputs(quantities.crafts())
                || figures.stream().anyMatch(figure -> figure.bitLength() >= Long.SIZE);
        var times = new LinkedHashMap<IPatternDetails, Long>();
        exactTimes.forEach((pattern, count) -> times.put(pattern, capped(count)));
        boolean missing = !quantities.missing().isEmpty();
        return new NativeVmPlan(new GenericStack(quantities.root(), capped(quantities.requested())),
                capped(quantities.integerCharges()), missing || wide, quantities.multiplePaths(),
                counter(quantities.used()), counter(quantities.emitted()), counter(quantities.missing()), times,
                new NativeVmPlan.Exact(missing, quantities.requested(), quantities.integerCharges(),
                        Map.copyOf(exactTimes), quantities.used(), quantities.missing(), quantities.emitted()));
    }

    /**
     * For example, 2^63 - 1 has bitLength 63 and passes unchanged, while 2^63 has bitLength 64 and
     * becomes Long.MAX_VALUE.
     */
    private static long capped(BigInteger value) {
        return value.bitLength() < Long.SIZE ? value.longValue() : Long.MAX_VALUE;
    }

    private static KeyCounter counter(Map<AEKey, BigInteger> amounts) {
        var counter = new KeyCounter();
        amounts.forEach((key, amount) -> counter.add(key, capped(amount)));
        return counter;
    }
}
