/*
 * Collects timing and counter data for one native VM run and reports it either as an immutable
 * Snapshot of two maps or as one space-separated summary line. Callers report lifecycle events
 * (initialization and worker submit/start/finish, then terminal or cancel), wrap phases in Span
 * objects, report server handoffs with their own timestamps, and push counters. The mutators and
 * both readers lock on the instance, so events may come from several threads. Values never
 * reported stay at -1, and only detailed mode allocates the capped per-key maps and the cache
 * arrays.
 */
package com.jalbeno.addon.nativeengine;

import com.jalbeno.addon.vm.VmStockGuard;

import java.lang.management.ManagementFactory;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.StringJoiner;
import java.util.concurrent.TimeUnit;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

final class NativeVmTiming {
    /**
     * Ordinals index phases and measuredPhases; snapshot emits each name in lower case.
     */
    enum Phase { STOCK, PREPARE, DIAGNOSTIC_CAPTURE, VM, VALIDATE, FINALIZE }
    /**
     * Ordinals index calls and queueByKind; OTHER is the kind used by the three-timestamp
     * serverFinished overload.
     */
    enum ServerCall { STOCK, CATALOG, PRODUCERS, INPUTS, EMITTERS, VALIDATE, FINALIZE, OTHER }
    /**
     * Ordinals index cacheHits and cacheMisses, which exist only in detailed mode.
     */
    enum Cache { PRODUCER, PROGRAM, EMITTER, INPUT, REMAINDER }
    interface ReadMetrics { long waitNanos(); long exclusiveNanos(); long intervals(); long reads(); }
    /**
     * Registered through ae2Scheduled(AccessObservation) and read lazily each time snapshot or
     * summary runs, not at registration.
     */
    interface AccessObservation { ReadMetrics metrics(); String readKindSummary(); }
    /**
     * Immutable holder that readers fill with -1 (snapshot) or 0 (summary) when no access
     * observation can be read.
     */
    private record FixedMetrics(long waitNanos, long exclusiveNanos, long intervals, long reads) implements ReadMetrics { }
    private final LongSupplier clock;
    private final LongSupplier cpuClock;
    private final boolean detailed;
    /**
     * Base of the elapsed value, taken from the injected clock.
     */
    private final long created;
    /**
     * Tells a phase whose span never closed (-1 in snapshot) apart from one that closed with zero
     * time; summary ignores it and prints 0.
     */
    private final boolean[] measuredPhases = new boolean[Phase.values().length];
    private final long[] phases = new long[Phase.values().length];
    private final long[] calls = new long[ServerCall.values().length];
    private final long[] queueByKind = new long[ServerCall.values().length];
    /**
     * Holds at most 16 keys; once full, calls for new keys only raise otherPatternTypes. Null
     * outside detailed mode.
     */
    private final Map<String, Long> patternTypes;
    private long otherPatternTypes;
    /**
     * Holds at most 12 input/remainder keys; returningKeys holds at most 32. Both are null outside
     * detailed mode.
     */
    private final Map<String, Long> remainderKeys;
    private final Map<String, Long> returningKeys;
    private long otherReturningCalls;
    private final long[] cacheHits;
    private final long[] cacheMisses;
    private long patternCount;
    private long planReused;
    private long planReuseVerified;
    private long toolRules;
    private long toolRuleAnswers;
    private long stockGuardAvailable;
    private long stockGuardReused;
    /**
     * Null means no rejection was reported; only the latest rejection is kept.
     */
    private String stockGuardRejection;

    /**
     * Stores the kind with an ":unavailable" suffix first, so a value is in place before the
     * lambda handed to NativeVmProfiler.observe runs; if that lambda runs, it replaces the suffix
     * with the key's id.
     */
    synchronized void stockGuardRejected(VmStockGuard.Rejection r) {
        stockGuardRejection = r.kind() + ":unavailable";
        NativeVmProfiler.observe(() -> stockGuardRejection = r.kind() + ":" + r.key().getId());
    }

    synchronized void stockGuardAvailable(boolean available) {
        stockGuardAvailable = available ? 1L : 0L;
    }
    synchronized void stockGuardReused() { stockGuardReused = 1L; }

    synchronized void toolRuleCaptured() { toolRules++; }
    synchronized void toolRuleAnswer() { toolRuleAnswers++; }
    /**
     * These flags only move to 1 and repeat calls change nothing.
     */
    synchronized void planReused() { planReused = 1L; }
    synchronized void planReuseVerified() { planReuseVerified = 1L; }
    private long planReplayPrepared;
    private long planReplayIneligible;
    private long planReplayMetadataChanged;
    private long planReplayStockChanged;
    private long planReplayObservations;

    synchronized void planReplayPrepared() { planReplayPrepared = 1L; }
    synchronized void planReplayIneligible() { planReplayIneligible = 1L; }
    synchronized void planReplayMetadataChanged() { planReplayMetadataChanged = 1L; }
    synchronized void planReplayStockChanged() { planReplayStockChanged = 1L; }
    /**
     * Replaces the previous count rather than adding to it.
     */
    synchronized void planReplayObservations(long observations) { planReplayObservations = observations; }
    /**
     * Stays -1 until initializationStarted follows initializationSubmitted; cancellationReason
     * also reads it to tell whether initialization began.
     */
    private long initQueue = -1;
    private long workerQueue = -1;
    private long workerSubmitted;
    private long initializationSubmitted;
    private boolean initializationQueued;
    private boolean submitted;
    private boolean workerStarted;
    private boolean workerFinished;
    private boolean executionMeasured;
    private long workerThread;
    /**
     * The -1 sentinels mean "not reported" and survive into both outputs.
     */
    private long cpuFinished = -1;
    private long cpuStarted = -1;
    private long instructions = -1;
    private long work = -1;
    private long compileHits = -1;
    private long compileMisses = -1;
    private long fuzzyHits = -1;
    private long fuzzyMisses = -1;
    private long liveAccessRequired = -1;
    /**
     * Frozen by the first terminal call so later snapshots keep reporting the same elapsed time.
     */
    private long terminalElapsed;
    private boolean terminal;
    /**
     * True only for a cancel while the worker was running; it suppresses worker CPU and access
     * metrics in both outputs.
     */
    private boolean terminalIncomplete;
    private boolean materialMissing;
    private String failureReason;
    private Throwable observedFailure;
    private long remainderCalls;
    private long remainderNull;
    private long otherRemainderCalls;
    private long queued;
    private long server;
    private long blocked;
    private long handoffs;
    private long vmActive;
    /**
     * Totals from finished execution calls; the live fields below hold the latest progress of the
     * run in flight and are cleared when execution is recorded.
     */
    private long copies;
    private long branchTrials;
    private long branchEntries;
    private long aggregatedBlocks;
    private long liveCopies;
    private long liveTrials;
    private long liveEntries;
    private long liveBlocks;
    private boolean progressMeasured;
    private Supplier<ReadMetrics> accessMetrics;
    private Supplier<String> accessReadKinds;
    private boolean ae2Scheduled;
    private boolean graphScheduled;
    /**
     * Sanitized by planningPath() and later written as one token and as part of a counter key.
     */
    private String planningPath = "not-started";
    private long routeReuses;
    private long retainedRoutes;
    private long routeReuseVerified;

    /**
     * Reused routes accumulate across calls while the retained count is replaced each time.
     */
    synchronized void routes(long reused, long retained) { routeReuses += reused; retainedRoutes = retained; }
    synchronized void routeReuseVerified() { routeReuseVerified++; }

    /**
     * Binds method references to the observation so later reads see its current values.
     */
    synchronized void ae2Scheduled(AccessObservation access) {
        accessMetrics = access::metrics;
        accessReadKinds = access::readKindSummary;
        ae2Scheduled();
    }

    /**
     * Marks the worker started if nothing did so yet, which fixes the worker thread and CPU start
     * to the calling thread.
     */
    synchronized void ae2Scheduled() {
        ae2Scheduled = true;
        if (!workerStarted) workerStarted();
    }

    /**
     * Sets both flags; vmActive is reported when graphScheduled is true, and hidden when only
     * ae2Scheduled is true.
     */
    synchronized void graphScheduled() {
        ae2Scheduled();
        graphScheduled = true;
    }

    /**
     * The constructor chain defaults to System.nanoTime, the profiler's detailed flag and
     * current-thread CPU time.
     */
    NativeVmTiming() { this(System::nanoTime); }

    NativeVmTiming(LongSupplier clock) {
        this(clock, NativeVmProfiler.detailed());
    }

    NativeVmTiming(LongSupplier clock, boolean detailed) { this(clock, detailed, NativeVmTiming::cpuTime); }

    NativeVmTiming(LongSupplier clock, boolean detailed, LongSupplier cpuClock) {
        this.clock = clock;
        this.cpuClock = cpuClock;
        this.detailed = detailed;
        created = now();
        // Detailed-only structures stay null otherwise, so every use of them checks detailed
        // first.
        patternTypes = detailed ? new LinkedHashMap<>() : null;
        remainderKeys = detailed ? new LinkedHashMap<>() : null;
        returningKeys = detailed ? new LinkedHashMap<>() : null;
        cacheHits = detailed ? new long[Cache.values().length] : null;
        cacheMisses = detailed ? new long[Cache.values().length] : null;
    }

    long now() { return clock.getAsLong(); }

    boolean detailed() { return detailed; }

    /**
     * Returns -1 when thread CPU time is unsupported or disabled, or when the management API
     * throws.
     */
    private static long cpuTime() {
        try {
            var bean = ManagementFactory.getThreadMXBean();
            return bean.isCurrentThreadCpuTimeSupported() && bean.isThreadCpuTimeEnabled()
                    ? bean.getCurrentThreadCpuTime() : -1L;
        } catch (Throwable unavailable) { return -1L; }
    }

    /**
     * Turns a throwing CPU clock into -1 so timing never fails the caller.
     */
    private long cpuNow() {
        try { return cpuClock.getAsLong(); } catch (Throwable unavailable) { return -1L; }
    }

    synchronized void initializationSubmitted() {
        initializationSubmitted = now();
        initializationQueued = true;
    }
    synchronized void initializationStarted() {
        // Clamped at zero; for example, submitted at 100 and started at 350 gives initQueue 250.
        if (initializationQueued) initQueue = Math.max(0, now() - initializationSubmitted);
    }
    synchronized void workerSubmitted(boolean liveAccess) {
        workerSubmitted = now(); submitted = true; liveAccessRequired = liveAccess ? 1 : 0;
    }
    synchronized void workerStarted() {
        // Only the first call counts, so a later ae2Scheduled call cannot move the thread or CPU
        // start.
        if (workerStarted) return;
        workerStarted = true;
        // Queue time is measured only when workerSubmitted ran earlier; otherwise workerQueue
        // stays -1.
        if (submitted) workerQueue = Math.max(0, now() - workerSubmitted);
        workerThread = Thread.currentThread().getId();
        cpuStarted = cpuNow();
    }
    synchronized void workerFinished() {
        // If called off the worker thread this stores -1, and later readers keep computing CPU
        // live.
        cpuFinished = workerCpu();
        workerFinished = true;
    }
    synchronized void planResult(boolean missing) { materialMissing = missing; }
    synchronized boolean materialMissing() { return materialMissing; }
    synchronized void terminal() { terminal(false); }
    /**
     * Only the first call takes effect; with created at 1_000 and now at 6_000, terminalElapsed
     * becomes 5_000.
     */
    synchronized void terminal(boolean cancelled) {
        if (terminal) return;
        terminalElapsed = Math.max(0, now() - created);
        terminalIncomplete = cancelled && workerStarted && !workerFinished;
        terminal = true;
    }
    /**
     * Checks run from latest to earliest stage: worker started, then initialization started, then
     * neither.
     */
    synchronized String cancellationReason() {
        return workerStarted ? "cancelled_during_worker"
                : initQueue >= 0 ? "cancelled_before_worker" : "cancelled_before_initialization";
    }
    /**
     * Pairs a reason with the exact throwable so failureReason(Throwable) can match it later.
     */
    synchronized void failureReason(String reason, Throwable failure) {
        failureReason = reason;
        observedFailure = failure;
    }
    /**
     * Identity matching lets a wrapping exception still find the reason stored for its cause;
     * returns null when nothing matches or no failure was stored.
     */
    synchronized String failureReason(Throwable failure) {
        // Walks up to 16 levels of the cause chain, matching the recorded failure by identity.
        for (int depth = 0; failure != null && depth < 16; depth++, failure = failure.getCause()) {
            if (failure == observedFailure) return failureReason;
        }
        return null;
    }
    /**
     * Uses the frozen finish value when present, otherwise a live delta that is valid only on the
     * worker thread. Example: cpuStarted 2_000_000 and end 7_000_000 give 5_000_000. Callers must
     * already hold the lock.
     */
    private long workerCpu() {
        if (terminalIncomplete) return -1;
        if (cpuFinished >= 0) return cpuFinished;
        if (!workerStarted || workerThread != Thread.currentThread().getId() || cpuStarted < 0) return -1;
        long end = cpuNow();
        return end < 0 ? -1 : Math.max(0, end - cpuStarted);
    }
    /**
     * Returns a Span already timing; close it, for example with try-with-resources, to record the
     * phase.
     */
    Span phase(Phase phase) { return new Span(phase); }

    final class Span implements AutoCloseable {
        private final Phase phase;
        private final long start = now();
        private final long initialBlocked;
        private boolean closed;
        Span(Phase phase) {
            this.phase = phase;
            // Records the blocked total at start so close can subtract handoff blocking that
            // happened during this span.
            synchronized (NativeVmTiming.this) { initialBlocked = blocked; }
        }
        @Override public void close() {
            synchronized (NativeVmTiming.this) {
                // Closing again does nothing, so a phase is never counted twice by one span.
                if (closed) return;
                closed = true;
                long elapsed = now() - start;
                // Several spans of the same phase add up.
                phases[phase.ordinal()] += elapsed;
                measuredPhases[phase.ordinal()] = true;
                // Example: a VM span of 10_000 ns during which blocked grew by 3_000 adds 7_000 to
                // vmActive; the result is clamped at zero.
                if (phase == Phase.VM)
                    vmActive += Math.max(0, elapsed - (blocked - initialBlocked));
            }
        }
    }
    synchronized void serverFinished(long submittedAt, long started, long finished) {
        serverFinished(ServerCall.OTHER, submittedAt, started, finished);
    }
    /**
     * Uses the caller's timestamps: submitted 100, started 160, finished 400 adds 60 to queued and
     * 240 to server, and counts one handoff.
     */
    synchronized void serverFinished(ServerCall kind, long submittedAt, long started, long finished) {
        handoffs++;
        queued += started - submittedAt;
        server += finished - started;
        calls[kind.ordinal()]++;
        queueByKind[kind.ordinal()] += started - submittedAt;
    }
    /**
     * Every call counts toward patternCount; per-type counts need detailed mode and use keys cut
     * to 120 characters.
     */
    synchronized void patternType(String type) {
        patternCount++;
        if (!detailed) return;
        String key = type.substring(0, Math.min(120, type.length()));
        // Keys already present keep counting after the map reaches 16 entries; only new keys fall
        // into the overflow count.
        if (!patternTypes.containsKey(key) && patternTypes.size() >= 16) otherPatternTypes++;
        else patternTypes.merge(key, 1L, Long::sum);
    }
    synchronized void remainderRead(String inputId, String remainderId, boolean empty) {
        remainderCalls++;
        if (empty) remainderNull++;
        if (!detailed) return;
        // Returned ids are tallied only for non-empty reads, while the pair key below is tallied
        // for every read.
        if (!empty) {
            String returned = remainderId.substring(0, Math.min(120, remainderId.length()));
            if (!returningKeys.containsKey(returned) && returningKeys.size() >= 32) otherReturningCalls++;
            else returningKeys.merge(returned, 1L, Long::sum);
        }
        String key = inputId + "/" + remainderId;
        // Truncation applies after joining, so a long inputId can push out the remainderId part.
        key = key.substring(0, Math.min(120, key.length()));
        if (!remainderKeys.containsKey(key) && remainderKeys.size() >= 12) otherRemainderCalls++;
        else remainderKeys.merge(key, 1L, Long::sum);
    }
    /**
     * Adds time since submittedAt to blocked, which lowers vmActive for any VM span still open.
     */
    synchronized void unblocked(long submittedAt) { blocked += now() - submittedAt; }
    synchronized void execution(long stateCopies, long trials, long entries) {
        execution(stateCopies, trials, entries, 0);
    }
    /**
     * Adds a finished run's totals and clears live progress, since those figures are now in the
     * totals.
     */
    synchronized void execution(
            long stateCopies, long trials, long entries, long cumulativeBlocks) {
        executionMeasured = true;
        copies += stateCopies; branchTrials += trials; branchEntries += entries;
        aggregatedBlocks += cumulativeBlocks;
        liveBlocks = 0; liveEntries = 0; liveTrials = 0; liveCopies = 0;
        progressMeasured = false;
    }
    /**
     * Replaces live values with the current run's progress; readers add them to the totals, so
     * totals copies 10 plus live 4 report 14.
     */
    synchronized void executionProgress(long stateCopies, long trials, long entries, long blocks) {
        liveCopies = stateCopies; liveTrials = trials; liveEntries = entries; liveBlocks = blocks;
        progressMeasured = true;
    }

    synchronized void planningPath(String path) {
        // Line breaks and spaces become underscores so the path stays one token in the summary and
        // in the snapshot key.
        planningPath = path.replace('\n', '_').replace('\r', '_').replace(' ', '_');
        if (planningPath.length() > 240) planningPath = planningPath.substring(0, 240);
    }

    synchronized void vmWork(long instructionCount, long workUnits) {
        instructions = instructionCount; work = workUnits;
    }
    /**
     * Outside detailed mode these counters stay at -1.
     */
    synchronized void compiler(long pHits, long pMisses, long fHits, long fMisses) {
        if (!detailed) return;
        compileHits = pHits; compileMisses = pMisses; fuzzyHits = fHits; fuzzyMisses = fMisses;
    }
    void cache(Cache cache, boolean hit) {
        // Checks detailed before locking because the arrays are null otherwise.
        if (detailed) synchronized (this) {
            if (hit) cacheHits[cache.ordinal()]++; else cacheMisses[cache.ordinal()]++;
        }
    }
    record Snapshot(Map<String, Long> nanos, Map<String, Long> counters) {
        Snapshot {
            // Map.copyOf makes the maps unmodifiable and does not keep the insertion order of the
            // source maps.
            nanos = Map.copyOf(nanos);
            counters = Map.copyOf(counters);
        }
    }

    synchronized Snapshot snapshot() {
        var nanos = new LinkedHashMap<String, Long>();
        var counters = new LinkedHashMap<String, Long>();
        // Frozen after terminal; otherwise it grows with each call.
        nanos.put("elapsed", terminal ? terminalElapsed : Math.max(0, now() - created));
        nanos.put("initializationQueue", initQueue);
        nanos.put("workerQueue", workerQueue);
        for (var phase : Phase.values())
            nanos.put(phase.name().toLowerCase(Locale.ROOT),
                    measuredPhases[phase.ordinal()] ? phases[phase.ordinal()] : -1L);
        // Requires a closed VM span and either no ae2 scheduling or graph scheduling.
        nanos.put("vmActive",
                measuredPhases[Phase.VM.ordinal()] && (!ae2Scheduled || graphScheduled) ? vmActive : -1);
        // Live CPU is only available when the snapshot runs on the worker thread or after
        // workerFinished stored it.
        nanos.put("workerCpu", workerCpu());
        var access = new FixedMetrics(-1, -1, -1, -1);
        // Any throwable from the observation leaves all four access values at -1.
        if (accessMetrics != null && !terminalIncomplete) try {
            var observed = accessMetrics.get();
            access = new FixedMetrics(
                    observed.waitNanos(), observed.exclusiveNanos(), observed.intervals(), observed.reads());
        } catch (Throwable ignored) {}
        nanos.put("worldWait", access.waitNanos());
        nanos.put("exclusive", access.exclusiveNanos());
        nanos.put("serverQueue", queued);
        nanos.put("serverWork", server);
        nanos.put("handoffBlocked", blocked);
        for (var kind : ServerCall.values()) {
            nanos.put("serverQueue:" + kind.name(), queueByKind[kind.ordinal()]);
            counters.put("serverCalls:" + kind.name(), calls[kind.ordinal()]);
        }
        counters.put("intervals", access.intervals());
        counters.put("reads", access.reads());
        counters.put("handoffs", handoffs);
        counters.put("liveAccessRequired", liveAccessRequired);
        counters.put("instructions", instructions);
        counters.put("work", work);
        // Always reported as -1.
        counters.put("nodes", -1L);
        counters.put("patterns", patternCount);
        counters.put("planReused", planReused);
        counters.put("routeReuses", routeReuses);
        counters.put("retainedRoutes", retainedRoutes);
        counters.put("routeReuseVerified", routeReuseVerified);
        counters.put("toolRules", toolRules);
        counters.put("toolRuleAnswers", toolRuleAnswers);
        counters.put("stockGuardAvailable", stockGuardAvailable);
        counters.put("stockGuardReused", stockGuardReused);
        if (stockGuardRejection != null) counters.put("stockGuardRejected:" + stockGuardRejection, 1L);
        counters.put("planReuseVerified", planReuseVerified);
        counters.put("planReplayPrepared", planReplayPrepared);
        counters.put("planReplayIneligible", planReplayIneligible);
        counters.put("planReplayMetadataChanged", planReplayMetadataChanged);
        counters.put("planReplayStockChanged", planReplayStockChanged);
        counters.put("planReplayObservations", planReplayObservations);
        // The path is carried in the key itself, with 1 as its value.
        counters.put("plannerPath:" + planningPath, 1L);
        // Reports -1 only when neither an execution nor a progress report arrived.
        counters.put("stateCopies", !executionMeasured && !progressMeasured ? -1 : copies + liveCopies);
        counters.put("branchTrials", !executionMeasured && !progressMeasured ? -1 : branchTrials + liveTrials);
        counters.put("branchEntries", !executionMeasured && !progressMeasured ? -1 : branchEntries + liveEntries);
        counters.put("aggregatedBlocks", !executionMeasured && !progressMeasured
                ? -1 : aggregatedBlocks + liveBlocks);
        counters.put("remainderCalls", remainderCalls);
        counters.put("remainderNull", remainderNull);
        counters.put("compileHits", compileHits);
        counters.put("compileMisses", compileMisses);
        counters.put("fuzzyHits", fuzzyHits);
        counters.put("fuzzyMisses", fuzzyMisses);
        for (var cache : Cache.values()) {
            var name = cache.name().toLowerCase(Locale.ROOT) + "Cache";
            // Cache counts read -1 outside detailed mode.
            counters.put(name + "Hits", detailed ? cacheHits[cache.ordinal()] : -1L);
            counters.put(name + "Misses", detailed ? cacheMisses[cache.ordinal()] : -1L);
        }
        if (detailed) {
            patternTypes.forEach((name, count) -> counters.put("patternType:" + name, count));
            counters.put("otherPatternTypes", otherPatternTypes);
            remainderKeys.forEach((name, count) -> counters.put("remainder:" + name, count));
            counters.put("otherRemainderCalls", otherRemainderCalls);
            returningKeys.forEach((name, count) -> counters.put("returning:" + name, count));
            counters.put("otherReturningCalls", otherReturningCalls);
        }
        // Maps every negative value to -1, so any value that was never reported or came out
        // negative reads the same in both maps.
        nanos.replaceAll((key, value) -> value < 0 ? -1L : value);
        counters.replaceAll((key, value) -> value < 0 ? -1L : value);
        return new Snapshot(nanos, counters);
    }

    /**
     * Truncates toward zero, so 999_999 ns prints as 0 ms.
     */
    private static long ms(long nanos) { return TimeUnit.NANOSECONDS.toMillis(nanos); }

    private String categories(long[] values, boolean milliseconds) {
        var result = new StringJoiner(",", "{", "}");
        for (var kind : ServerCall.values())
            if (calls[kind.ordinal()] > 0) {
                long value = values[kind.ordinal()];
                result.add(kind.name() + ":" + (milliseconds ? ms(value) : value));
            }
        return result.toString();
    }

    synchronized String summary() {
        // Any throwable, including from the access suppliers, turns the whole summary into the
        // fallback string.
        try { return summaryAvailable(); } catch (Throwable unavailable) {
            return "timingUnavailable=true";
        }
    }

    /**
     * Runs under summary's lock. Phase times print as 0 ms when never measured, unlike snapshot's
     * -1.
     */
    private String summaryAvailable() {
        // Unlike snapshot, a missing or suppressed access observation shows as zeros here, not -1.
        var access = accessMetrics == null || terminalIncomplete ? new FixedMetrics(0, 0, 0, 0) : accessMetrics.get();
        // Same rule as snapshot: a live value only on the worker thread, else -1.
        long cpu = workerCpu();
        var types = new StringJoiner(",", "{", "}");
        if (detailed) patternTypes.forEach((name, count) -> types.add(name + ":" + count));
        var remainders = new StringJoiner(",", "{", "}");
        if (detailed) remainderKeys.forEach((name, count) -> remainders.add(name + ":" + count));
        // Each token is key=value with no spaces inside values, which planningPath and the
        // brace-joined maps keep true.
        return "stockMs=" + ms(phases[Phase.STOCK.ordinal()])
                + " plannerPath=" + planningPath
                + " planReused=" + planReused
                + " planReuseVerified=" + planReuseVerified
                + " toolRules=" + toolRules
                + " toolRuleAnswers=" + toolRuleAnswers
                + " stockGuardAvailable=" + stockGuardAvailable
                + " stockGuardReused=" + stockGuardReused
                + " stockGuardRejection=" + (stockGuardRejection == null ? "none" : stockGuardRejection)
                + " planReplayPrepared=" + planReplayPrepared
                + " planReplayIneligible=" + planReplayIneligible
                + " planReplayMetadataChanged=" + planReplayMetadataChanged
                + " planReplayStockChanged=" + planReplayStockChanged
                + " planReplayObservations=" + planReplayObservations
                + " prepareMs=" + ms(phases[Phase.PREPARE.ordinal()])
                + " vmMs=" + ms(phases[Phase.VM.ordinal()])
                + " vmActiveMs=" + (ae2Scheduled && !graphScheduled ? -1 : ms(vmActive))
                + " vmCpuMs=" + (cpu < 0 ? -1 : ms(cpu))
                + " scheduler=" + (graphScheduled ? "ae2-pool-snapshot"
                : accessMetrics != null ? "ae2-boundary" : ae2Scheduled ? "ae2" : "detached")
                + " ae2WorldWaitMs=" + ms(access.waitNanos())
                + " ae2ExclusiveMs=" + ms(access.exclusiveNanos())
                + " ae2Intervals=" + access.intervals()
                + " ae2Reads=" + access.reads()
                + " ae2ReadKinds=" + (accessReadKinds == null || terminalIncomplete ? "{}" : accessReadKinds.get())
                + " validateMs=" + ms(phases[Phase.VALIDATE.ordinal()])
                + " finalizeMs=" + ms(phases[Phase.FINALIZE.ordinal()])
                + " serverQueueMs=" + ms(queued)
                + " serverWorkMs=" + ms(server)
                + " handoffBlockedMs=" + ms(blocked)
                + " handoffs=" + handoffs
                + " serverCalls=" + categories(calls, false)
                + " serverQueueByKindMs=" + categories(queueByKind, true)
                + " patternTypes=" + types
                + " otherPatternTypes=" + otherPatternTypes
                + " remainderCalls=" + remainderCalls
                + " remainderNull=" + remainderNull
                + " remainderKeys=" + remainders
                + " otherRemainderCalls=" + otherRemainderCalls
                + " routeReuses=" + routeReuses
                + " retainedRoutes=" + retainedRoutes
                + " routeReuseVerified=" + routeReuseVerified
                + " stateCopies=" + (!executionMeasured && !progressMeasured ? -1 : copies + liveCopies)
                + " branchTrials=" + (!executionMeasured && !progressMeasured ? -1 : branchTrials + liveTrials)
                + " branchEntries=" + (!executionMeasured && !progressMeasured ? -1 : branchEntries + liveEntries)
                + " aggregatedBlocks=" + (!executionMeasured && !progressMeasured ? -1 : aggregatedBlocks + liveBlocks);
    }
}
