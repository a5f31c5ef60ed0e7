/*
 * Plans a crafting request by running a CraftingVM over a frozen stock snapshot and a catalog of
 * grid patterns, then turns the VM's plan into VmQuantities keyed by stable pattern ids. prepare
 * walks from the root key through producers and their inputs, wrapping each grid pattern as a
 * LivePattern whose LiveInput slots cache validity, remainder and failure answers per key; once it
 * finishes, emitter and producer lookups for keys outside that walk throw. plan first looks in a
 * static, bounded, time-limited queue for a ReusablePlan whose fingerprint, bindings and stock
 * match, replaying its stored result when its recorded input answers still hold; otherwise
 * executePlan runs the VM and remember stores the new result with the reads it relied on. All grid
 * calls go through NativeVmAccess.read, and the access checkpoint runs inside every loop so long
 * work can be cancelled.
 */
package com.jalbeno.addon.nativeengine;

import appeng.api.crafting.IPatternDetails;
import appeng.api.networking.IGrid;
import appeng.api.networking.IGridNode;
import appeng.api.networking.crafting.ICraftingService;
import appeng.api.networking.crafting.ICraftingSimulationRequester;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.GenericStack;
import appeng.crafting.pattern.AECraftingPattern;
import appeng.crafting.pattern.AEProcessingPattern;

import com.jalbeno.addon.compiler.PatternCompiler;
import com.jalbeno.addon.vm.CraftingVM;
import com.jalbeno.addon.vm.VmCraftingPlan;
import com.jalbeno.addon.vm.VmRouteCache;
import com.jalbeno.addon.vm.VmSimulationState;
import com.jalbeno.addon.vm.VmStockGuard;

import java.math.BigInteger;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.TimeUnit;
import java.util.function.LongConsumer;

import net.minecraft.world.level.Level;

/**
 * Instance state lives in plain maps for one planning context; only REUSABLE is static, and every
 * use of it is inside a synchronized block on the queue itself.
 */
final class NativeVmPlanningContext {
    /**
     * The queue holds at most 16 plans; remember drops the oldest entry before adding one when
     * this count is reached.
     */
    private static final int REUSE_ENTRIES = 16;
    /**
     * If the reads from one run reach 8192 observations, remember stores no plan at all for that
     * run.
     */
    private static final int REUSE_OBSERVATIONS = 8192;
    /**
     * Entries whose System.nanoTime creation stamp is 30 seconds old or more are purged each time
     * reusable looks up the queue.
     */
    private static final long REUSE_NANOS = TimeUnit.SECONDS.toNanos(30);
    /**
     * One probe budget shared by both phases of observeReturnedBatch, counting chain steps and
     * peer probes together.
     */
    private static final int RETURN_LOOKAHEAD_PROBES = 64;
    /**
     * Upper bound on distinct keys that observeReturnedBatch follows along one remainder chain,
     * the starting key included.
     */
    private static final int RETURN_LOOKAHEAD_KEYS = 16;
    /**
     * Insertion order doubles as age: removeFirst evicts the oldest plan, and reusable scans from
     * the newest end.
     */
    private static final ArrayDeque<ReusablePlan> REUSABLE = new ArrayDeque<>();

    private final IGrid grid;
    private final Level level;
    private final ICraftingSimulationRequester requester;
    private final VmAccounting.Stock stock;
    /**
     * Bound to access::checkpoint; a CancellationException it raises is always rethrown past the
     * RuntimeException handlers that record failures.
     */
    private final Runnable checkpoint;
    private final NativeVmAccess access;
    private final NativeVmTiming timing;
    /**
     * Grid pattern object, matched by identity, to its wrapper; filled only by candidates.
     */
    private final Map<IPatternDetails, LivePattern> programs = new IdentityHashMap<>();
    /**
     * Keyed by the LivePattern wrapper, because the VM reports pattern times per wrapper; the
     * value is the id also used in bindings.
     */
    private final Map<IPatternDetails, String> ids = new IdentityHashMap<>();
    /**
     * Id to grid pattern in discovery order; ids are built from this map's size, so they run vm-0,
     * vm-1 and so on, and reuseStamp walks patterns in this order.
     */
    private final Map<String, IPatternDetails> bindings = new LinkedHashMap<>();
    /**
     * Raw getCraftingFor answers per key, cached whichever service asked, including empty lists.
     */
    private final Map<AEKey, List<IPatternDetails>> producerChoices = new HashMap<>();
    /**
     * Wrapped candidate list per key; misses are stored as empty lists so the grid is not asked
     * again.
     */
    private final Map<AEKey, List<IPatternDetails>> programsByKey = new HashMap<>();
    /**
     * Keyed by the LivePattern whose inputs failed during prepare; getInputs rethrows the stored
     * failure, and any entry disables order allocation, replay and a closed domain.
     */
    private final Map<IPatternDetails, RuntimeException> preparationFailures = new IdentityHashMap<>();
    /**
     * Tool rules keyed by NativeToolRule.base of an item; readRemainder caps the map at 256 rules
     * and keeps the first rule captured per base.
     */
    private final Map<AEItemKey, NativeToolRule> toolRules = new HashMap<>();
    /**
     * Primary key to every concrete key seen in that family: stock keys with a positive amount,
     * pattern outputs, crafted keys and input templates.
     */
    private final Map<Object, Set<AEKey>> candidateFamilies = new HashMap<>();
    /**
     * Template family to the inputs that list it; observeReturnedBatch probes these peers with
     * keys found along a remainder chain.
     */
    private final Map<Object, List<LiveInput>> inputsByFamily = new HashMap<>();
    /**
     * canEmitFor answers per service and key; after prepare, a key missing here makes canEmit
     * throw.
     */
    private final Map<ICraftingService, Map<AEKey, Boolean>> emitterAnswers = new IdentityHashMap<>();
    /**
     * The separate flag lets a null service be cached as an answer instead of being looked up
     * again.
     */
    private boolean producerServiceResolved;
    private ICraftingService producerService;
    private boolean emitterServiceResolved;
    private ICraftingService emitterService;
    /**
     * Set only at the very end of prepare; from then on canEmit and choicesFor no longer read the
     * grid and treat a cache miss as an error.
     */
    private boolean catalogPrepared;
    /**
     * True only when prepare recorded no pattern failures and no remainder lands on an unseen key
     * of a family that still needs live probing.
     */
    private boolean candidateDomainClosed;
    private boolean orderAllocation = true;
    /**
     * The VM gets order allocation only if this is on, the catalog is prepared and no pattern
     * failed.
     */
    void setOrderAllocation(boolean enabled) { orderAllocation = enabled; }
    /**
     * Stock guard from the latest VM run; remember stores it with the plan so later stock changes
     * can be tested against it.
     */
    private VmStockGuard stockGuard;
    /**
     * On only while executePlan runs the VM, so reads made by prepare or by validation are not
     * recorded as plan dependencies.
     */
    private boolean recordingReads;
    /**
     * Families whose remainders can reach keys absent from candidateFamilies; mayReturnItems
     * answers true for any template in these families.
     */
    private final Set<Object> openCandidateFamilies = new HashSet<>();
    /**
     * Routes taken from a matched plan and handed to the VM; cleared while a verification run is
     * made without them.
     */
    private VmRouteCache validatedRoutes;
    /**
     * Routes produced by the most recent VM run, saved into the next stored plan.
     */
    private VmRouteCache routes;

    NativeVmPlanningContext(
            IGrid grid, Level level, ICraftingSimulationRequester requester, VmAccounting.Stock stock,
            NativeVmAccess access, NativeVmTiming timing
    ) {
        this.grid = grid;
        this.level = level;
        this.requester = requester;
        this.stock = stock;
        this.access = access;
        this.checkpoint = access::checkpoint;
        this.timing = timing;
        // Only keys with a positive amount become candidates, so zero or negative stock entries do
        // not widen any family.
        stock.amounts().forEach((key, amount) -> {
            if (amount.signum() > 0)
                includeCandidate(key);
        });
    }

    private void includeCandidate(AEKey key) {
        // getPrimaryKey groups variants of one key into a family; the LinkedHashSet ignores
        // duplicates and keeps first-seen order.
        candidateFamilies.computeIfAbsent(key.getPrimaryKey(), ignored -> new LinkedHashSet<>()).add(key);
    }

    /**
     * Runs once per context; a later call returns at once even with another root. A breadth-first
     * walk visits each key once, caches its emitter answer, registers every output of each
     * producing pattern, prepares each input and queues its crafted key and all of its templates
     * so their producers are explored too.
     */
    void prepare(AEKey root) {
        if (catalogPrepared) return;
        var frontier = new ArrayDeque<AEKey>();
        var seen = new HashSet<AEKey>();
        frontier.add(root);
        while (!frontier.isEmpty()) {
            checkpoint.run();
            var target = frontier.remove();
            if (!seen.add(target)) continue;
            // Before catalogPrepared is set, canEmit reads the grid and caches the answer, so
            // every key visited here can be answered from the cache afterwards.
            canEmit(emitterService(), target);
            for (var programmed : candidates(target)) {
                // candidates returns the wrappers stored in programs, so this cast always holds.
                var program = (LivePattern) programmed;
                for (GenericStack output : program.getOutputs()) includeCandidate(output.what());
                try {
                    // getInputs builds the LiveInput wrappers on first use and rethrows an earlier
                    // recorded failure, so a failing pattern is recorded here instead of stopping
                    // the walk.
                    for (IPatternDetails.IInput encoded : program.getInputs()) {
                        var input = (LiveInput) encoded;
                        // Resolves the crafted key, emitter flag and exact key, which may read the
                        // grid or throw when a template is missing from the stock snapshot.
                        input.prepare();
                        includeCandidate(input.crafted);
                        frontier.add(input.crafted);
                        for (GenericStack possible : input.templates) {
                            includeCandidate(possible.what());
                            frontier.add(possible.what());
                        }
                    }
                } catch (CancellationException cancelled) {
                    throw cancelled;
                } catch (RuntimeException failure) {
                    // The failing pattern is kept in programs but marked failed, which later
                    // blocks replay and order allocation and leaves the domain open.
                    preparationFailures.put(program, failure);
                }
            }
        }
        // Families whose remainders cannot be answered by an exact key, native exact matching or a
        // covering rule, so their return keys may need live probes.
        var nativeReturnFamilies = new HashSet<Object>();
        for (var value : programs.values()) {
            // Failed patterns are skipped because their inputs may never have been built.
            if (preparationFailures.containsKey(value))
                continue;
            for (IPatternDetails.IInput encoded : value.inputs) {
                var input = (LiveInput) encoded;
                // distinct keeps an input from being listed twice under one family when several of
                // its templates share a primary key.
                for (Object family : Arrays.stream(input.templates)
                        .map(template -> template.what().getPrimaryKey())
                        .distinct().toList()) {
                    inputsByFamily.computeIfAbsent(family, ignored -> new ArrayList<>()).add(input);
                }
                // An input with an exact key accepts only that key, so it needs neither candidate
                // probes nor a return-family check.
                if (input.exact == null) {
                    // Probe every known key of each template family up front.
                    var families = new LinkedHashSet<AEKey>();
                    for (GenericStack possible : input.templates) {
                        families.addAll(candidateFamilies.getOrDefault(
                                possible.what().getPrimaryKey(), Set.of()));
                    }
                    // Every key of the template families is answered now, in one INPUT_VALIDITY
                    // read when any are unknown, so the VM can later ask from the cache.
                    input.prepareCandidates(families);
                    if (!input.nativeCrafting || !input.metadata.nativeExact()) {
                        for (GenericStack possible : input.templates) {
                            if (input.metadata.rule() == null || !input.metadata.rule().covers(possible.what()))
                                nativeReturnFamilies.add(possible.what().getPrimaryKey());
                        }
                    }
                }
            }
        }
        // Closed unless a pattern failed; the pass below may still open it.
        candidateDomainClosed = preparationFailures.isEmpty();
        // Second pass: a remainder that is a new key in a tracked family needing live probes means
        // the VM could meet a key that was never probed, so that family is marked open and the
        // domain is not closed.
        for (var value : programs.values()) {
            if (value.inputs == null) continue;
            for (IPatternDetails.IInput encoded : value.inputs) {
                for (AEKey returned : ((LiveInput) encoded).remainders.values()) {
                    if (returned == null) continue;
                    // A null here means the family is not tracked at all, which does not open the
                    // domain.
                    var familyKeys = candidateFamilies.get(returned.getPrimaryKey());
                    if (familyKeys != null && !familyKeys.contains(returned)
                            && nativeReturnFamilies.contains(returned.getPrimaryKey())) {
                        candidateDomainClosed = false;
                        openCandidateFamilies.add(returned.getPrimaryKey());
                    }
                }
            }
        }
        catalogPrepared = true;
    }

    /**
     * Live grid access stays needed until prepare has finished and every candidate family is
     * closed.
     */
    boolean requiresLiveAccess() {
        return !catalogPrepared || !candidateDomainClosed;
    }

    NativeVmBenchmark.Snapshot benchmarkSnapshot(AEKey root, BigInteger requested, boolean craftLess) {
        // Emitter answers are taken for emitterService only; when none were cached an empty map is
        // passed on.
        var answers = emitterAnswers.get(emitterService);
        return NativeVmBenchmark.capture(
                root,
                requested,
                craftLess,
                stock.amounts(),
                stock.complete(),
                programsByKey,
                ids,
                bindings,
                answers == null ? Map.of() : answers,
                !requiresLiveAccess()
        );
    }

    /**
     * If a stored plan matches, its recorded observations are checked; when they hold and the
     * stock passes its guard, or is identical when it has no guard, the stored result is returned.
     * Otherwise the VM runs, seeded with routes and observations from a matching plan whose
     * observations still hold, and the new result is stored.
     */
    VmQuantities plan(AEKey root, BigInteger requested, boolean craftLess, LongConsumer progress) {
        // A null stamp marks this request as ineligible for replay; reusable then returns null and
        // remember stores nothing.
        var stamp = reuseStamp(root);
        var reusable = reusable(root, requested, craftLess, stamp);
        ReusablePlan upperBound = null;
        if (reusable != null) {
            timing.stockGuardAvailable(reusable.guard() != null);
            boolean valid;
            try (var phase = timing.phase(NativeVmTiming.Phase.VALIDATE)) {
                // Validation may make live reads for observations the cache cannot answer, and its
                // time is recorded under the VALIDATE phase.
                valid = validateObservations(reusable.observations());
            }
            if (valid)
                timing.planReplayPrepared();
            // A plan whose observations hold but whose stock no longer fits still seeds the VM's
            // routes and read tracking below.
            if (valid) upperBound = reusable;
            boolean unchangedStock = reusable.stamp().stock().equals(stamp.stock());
            // The guard is asked for a rejection only when the observations held; a non-null value
            // is reported and blocks replay.
            var stockRejection = valid && reusable.guard() != null
                    ? reusable.guard().rejection(stock.amounts())
                    : null;
            if (stockRejection != null)
                timing.stockGuardRejected(stockRejection);
            // Example: a plan whose observations hold and which has no guard is replayed only when
            // its frozen stock list equals the current one.
            boolean stockValid = valid
                    && (reusable.guard() != null ? stockRejection == null : unchangedStock);
            if (stockValid) {
                checkpoint.run();
                timing.planReused();
                // Reaching here with different stock means the guard accepted the change.
                if (!reusable.stamp().stock().equals(stamp.stock()))
                    timing.stockGuardReused();
                // With the jalbeno.replay.verify system property set, the plan is computed again
                // and must match the stored accounting, or an IllegalStateException is thrown.
                if (Boolean.getBoolean("jalbeno.replay.verify")) {
                    var verified = executePlan(root, requested, craftLess, progress);
                    if (!sameAccounting(reusable.result(), verified)) {
                        throw new IllegalStateException("Validated VM replay accounting mismatch");
                    }
                    timing.planReuseVerified();
                } else {
                    // This path never touches vm/compiler, so phase times and
                    // work percentages must remain explicitly zero.
                    timing.execution(0, 0, 0, 0);
                    timing.vmWork(0, 0);
                }
                return reusable.result();
            }
        }
        // Seed routes and observations from the validated entry, if any.
        validatedRoutes = upperBound == null ? null : upperBound.routes();
        inheritedObservations = upperBound == null ? List.of() : upperBound.observations();
        // The VM is given validated routes only when this request is eligible for replay and
        // replay is not disabled by system property.
        recordRoutes = stamp != null && !Boolean.getBoolean("jalbeno.replay.disabled");
        var result = executePlan(root, requested, craftLess, progress);
        // Route verification reruns the VM without inherited routes and compares accounting; that
        // run overwrites routes and stockGuard, so the values from the first run are put back for
        // remember.
        if (validatedRoutes != null && Boolean.getBoolean("jalbeno.replay.verify")) {
            var learned = routes;
            var learnedGuard = stockGuard;
            validatedRoutes = null;
            recordRoutes = false;
            var verified = executePlan(root, requested, craftLess, progress);
            if (!sameAccounting(result, verified))
                throw new IllegalStateException("Validated VM route accounting mismatch");
            timing.routeReuseVerified();
            routes = learned;
            stockGuard = learnedGuard;
        }
        // The stored plan takes the stamp computed before this run, together with the routes,
        // guard and reads of the run whose result is returned.
        remember(root, requested, craftLess, stamp, result);
        return result;
    }

    /**
     * Reads recorded by a valid stored plan; executePlan adds them to each input's read sets so
     * the next stored plan depends on them too.
     */
    private List<Observation> inheritedObservations = List.of();
    /**
     * Set by plan before each normal run and cleared for a verification run.
     */
    private boolean recordRoutes;

    /**
     * Clears each input's read sets, seeds them from inherited observations, runs the VM with read
     * recording on, and converts its plan into VmQuantities whose craft counts are keyed by
     * pattern id.
     */
    private VmQuantities executePlan(AEKey root, BigInteger requested, boolean craftLess, LongConsumer progress) {
        // Reset read tracking, then seed it from the inherited observations.
        for (var encoded : programs.values()) {
            // Patterns whose inputs were never built have no read sets to clear.
            if (encoded.inputs == null) continue;
            for (IPatternDetails.IInput input : encoded.inputs) {
                var live = (LiveInput) input;
                live.validReads.clear();
                live.remainderReads.clear();
            }
        }
        for (var observation : inheritedObservations) {
            // The observation's id resolves through bindings to the grid pattern, then to its
            // wrapper, and its slot picks the input; reusable only lets through plans whose ids
            // map to the same pattern objects as here.
            var input = (LiveInput) programs.get(bindings.get(observation.pattern()))
                    .inputs[observation.slot()];
            // A non-null recorded validity marks a validity read, and remainderKnown marks a
            // remainder read, matching how remember built them.
            if (observation.answer().valid() != null) input.validReads.add(observation.key());
            if (observation.answer().remainderKnown()) input.remainderReads.add(observation.key());
        }
        recordingReads = true;
        try (var compiler = PatternCompiler.openScope(timing.detailed())) {
            try {
                // The default resolver takes the first producer in discovery order, or null when
                // no pattern produces the key.
                var vm = new CraftingVM(
                        this,
                        key -> {
                            var alternatives = candidates(key);
                            return alternatives.isEmpty() ? null : alternatives.get(0);
                        }
                );
                vm.setAllPatternsResolver(this::candidates);
                // Order allocation needs a prepared catalog without pattern failures.
                vm.setOrderAllocation(orderAllocation && catalogPrepared && preparationFailures.isEmpty());
                vm.setEmitterResolver(key -> canEmit(emitterService(), key));
                // Reports live counters while the VM runs and passes each work figure on to the
                // caller's progress consumer.
                vm.setProgressListener(work -> {
                    timing.planningPath(vm.planningStatus());
                    timing.executionProgress(
                            vm.stateCopies(),
                            vm.branchTrials(),
                            vm.branchEntries(),
                            vm.aggregatedBlocks()
                    );
                    timing.vmWork(vm.instructions(), work);
                    progress.accept(work);
                });
                vm.setCheckpoint(checkpoint);
                // Routes from a validated plan are passed with the id map so the VM can match
                // routes to patterns.
                if (recordRoutes) {
                    vm.setValidatedRoutes(validatedRoutes, ids);
                }
                VmCraftingPlan calculated;
                try (var phase = timing.phase(NativeVmTiming.Phase.VM)) {
                    try {
                        // The VM gets the compiled request and a simulation state built from the
                        // stock amounts and the snapshot's completeness flag.
                        calculated = vm.execute(
                                PatternCompiler.compileRequest(root, requested),
                                new VmSimulationState(stock.amounts(), stock.complete()),
                                craftLess
                        );
                        // These are updated only when execute returns normally; if it throws, the
                        // values from an earlier run remain.
                        stockGuard = vm.stockGuard();
                        routes = vm.routes();
                        timing.stockGuardAvailable(stockGuard != null);
                    } finally {
                        // Report this run's diagnostic totals.
                        timing.planningPath(vm.planningStatus());
                        timing.execution(
                                vm.stateCopies(),
                                vm.branchTrials(),
                                vm.branchEntries(),
                                vm.aggregatedBlocks()
                        );
                        timing.routes(
                                vm.reusedRoutes(),
                                vm.routes() == null ? 0 : vm.routes().size()
                        );
                        timing.vmWork(vm.instructions(), vm.work());
                    }
                }
                var crafts = new LinkedHashMap<String, BigInteger>();
                // Crafts are summed per id; requireNonNull throws if the plan names a pattern that
                // is not a registered wrapper.
                calculated.patternTimes().forEach(
                        (pattern, count) -> crafts.merge(Objects.requireNonNull(ids.get(pattern)), count, BigInteger::add)
                );
                return new VmQuantities(
                        root,
                        calculated.finalOutput().amount(),
                        crafts,
                        calculated.usedItems().quantities(),
                        calculated.emittedItems().quantities(),
                        calculated.missingItems().quantities(),
                        calculated.bytes(),
                        Map.of(),
                        calculated.multiplePaths(),
                        vm.instructions(),
                        vm.work(),
                        vm.skippedIterations()
                );
            } finally {
                // Reset in finally so calls made after the VM, such as validation or stamping, do
                // not add to the read sets.
                recordingReads = false;
                // Compiler cache hit and miss counts for this scope are handed to timing through
                // the profiler.
                NativeVmProfiler.observe(() -> {
                    var statistics = PatternCompiler.statistics();
                    timing.compiler(
                            statistics.compileHits(),
                            statistics.compileMisses(),
                            statistics.fuzzyHits(),
                            statistics.fuzzyMisses()
                    );
                });
            }
        }
    }

    /**
     * Fingerprint of one input: its templates, multiplier, scale, crafted and exact keys, emitter
     * flag, every answer cached at stamping time and its return-family bound, which is null when
     * unbounded.
     */
    private record InputStamp(List<GenericStack> templates, long multiplier, BigInteger scale, AEKey crafted,
            boolean emittable, AEKey exact, boolean nativeExact,
            Map<AEKey, ObservedAnswer> initialAnswers, Set<AEKey> finiteReturnFamilies) {}

    /**
     * Fingerprint of one bound pattern: definition, outputs, scale and input stamps in slot order.
     */
    private record PatternStamp(AEItemKey definition, List<GenericStack> outputs, BigInteger scale, List<InputStamp> inputs) {}

    private record StockEntry(AEKey key, BigInteger amount) {}

    /**
     * Two stamps with equal patterns, choices, emitters, closed flag and order flag describe the
     * same catalog; stock is compared separately so a guard can accept changed amounts.
     */
    private record ReuseStamp(List<PatternStamp> patterns, Map<AEKey, List<String>> choices,
            Map<AEKey, Boolean> emitters, List<StockEntry> stock, boolean closed,
            boolean orderAllocation) {}

    /**
     * A null valid means validity was not read; remainderKnown tells a read null remainder apart
     * from a remainder that was not read.
     */
    private record ObservedAnswer(Boolean valid, AEKey remainder, boolean remainderKnown) {}

    /**
     * One recorded dependency: pattern id, input slot, key and the answer the run saw.
     */
    private record Observation(String pattern, int slot, AEKey key, ObservedAnswer answer) {}

    /**
     * Grid, level and producer are kept as plain objects and compared by identity in reusable.
     */
    private record ReusablePlan(
            Object grid,
            Object level,
            Object producer,
            AEKey root,
            BigInteger requested,
            boolean craftLess,
            long created,
            ReuseStamp stamp,
            Map<String, IPatternDetails> sources,
            List<Observation> observations,
            VmQuantities result,
            VmStockGuard guard,
            VmRouteCache routes
    ) {}

    static void clearReusablePlans() {
        // Drops every stored plan across all contexts.
        synchronized (REUSABLE) { REUSABLE.clear(); }
    }

    /**
     * Returns null, marking the request ineligible, when the catalog is not prepared, the stock
     * snapshot is incomplete, any pattern failed or any input has a cached failure. Patterns are
     * stamped in binding order, so two contexts that found the same patterns in the same order
     * produce equal stamps.
     */
    private ReuseStamp reuseStamp(AEKey root) {
        if (!catalogPrepared || !stock.complete() || !preparationFailures.isEmpty()) {
            timing.planReplayIneligible();
            return null;
        }
        var patterns = new ArrayList<PatternStamp>();
        for (IPatternDetails bound : bindings.values()) {
            var pattern = programs.get(bound);
            var inputs = new ArrayList<InputStamp>();
            for (IPatternDetails.IInput source : pattern.inputs) {
                var input = (LiveInput) source;
                if (!input.failures.isEmpty()) {
                    timing.planReplayIneligible();
                    return null;
                }
                // Computed before the record is built because it may resolve and cache the
                // rule-derived bound.
                var returnFamilyUpperBound = input.returnFamilyUpperBound();
                inputs.add(new InputStamp(
                        List.of(input.templates),
                        input.multiplier,
                        input.scale,
                        input.crafted,
                        input.emitted,
                        input.exact,
                        input.metadata.nativeExact(),
                        answers(input),
                        returnFamilyUpperBound == null
                                ? null
                                : Set.copyOf(List.of(returnFamilyUpperBound))
                ));
            }
            patterns.add(new PatternStamp(
                    pattern.skeleton.definition(),
                    List.of(pattern.skeleton.outputs()),
                    pattern.skeleton.scale(),
                    List.copyOf(inputs)
            ));
        }

        // Choices are stored as ids instead of wrapper objects so stamps from different contexts
        // can be compared.
        var encodedChoices = new HashMap<AEKey, List<String>>();
        programsByKey.forEach((key, choices) -> encodedChoices.put(
                key,
                choices.stream().map(ids::get).toList()
        ));
        var frozenStock = new ArrayList<StockEntry>();
        // The stock map is copied before iteration and frozen into an immutable list of key and
        // amount entries.
        Map.copyOf(stock.amounts()).forEach((key, amount) -> frozenStock.add(new StockEntry(key, amount)));
        return new ReuseStamp(
                List.copyOf(patterns),
                Map.copyOf(encodedChoices),
                Map.copyOf(emitterAnswers.getOrDefault(emitterService, Map.of())),
                List.copyOf(frozenStock),
                candidateDomainClosed,
                orderAllocation
        );
    }

    /**
     * Joins keys with a cached validity and keys with a cached remainder, giving each one a
     * combined answer.
     */
    private static Map<AEKey, ObservedAnswer> answers(LiveInput input) {
        var result = new HashMap<AEKey, ObservedAnswer>();
        input.valid.forEach((key, ignored) -> result.put(key, answer(input, key)));
        input.remainders.forEach((key, ignored) -> result.put(key, answer(input, key)));
        return Map.copyOf(result);
    }

    /**
     * A key absent from a map yields null for that part, and remainderKnown is false when no
     * remainder was cached.
     */
    private static ObservedAnswer answer(LiveInput input, AEKey key) {
        return new ObservedAnswer(
                input.valid.get(key),
                input.remainders.get(key),
                input.remainders.containsKey(key)
        );
    }

    /**
     * Purges expired plans, copies the queue under its lock, then scans newest first without
     * holding it. A plan must match grid, level and producer by identity, the request, the
     * metadata stamp and every binding; the newest such plan is kept as a fallback, while the
     * first one whose stock passes its guard, or is identical without one, is returned at once.
     */
    private ReusablePlan reusable(AEKey root, BigInteger requested, boolean craftLess, ReuseStamp stamp) {
        if (stamp == null || Boolean.getBoolean("jalbeno.replay.disabled")) return null;
        List<ReusablePlan> snapshot;
        synchronized (REUSABLE) {
            long now = System.nanoTime();
            REUSABLE.removeIf(entry -> now - entry.created() >= REUSE_NANOS);
            snapshot = List.copyOf(REUSABLE);
        }
        ReusablePlan bestUpperBound = null;
        for (int index = snapshot.size() - 1; index >= 0; index--) {
            checkpoint.run();
            var entry = snapshot.get(index);
            // The producer is compared with the field value, which is null until producerService
            // has been resolved.
            if (entry.grid() != grid || entry.level() != level || entry.producer() != producerService
                    || !entry.root().equals(root) || !entry.requested().equals(requested)
                    || entry.craftLess() != craftLess) {
                continue;
            }
            var old = entry.stamp();
            if (!old.patterns().equals(stamp.patterns()) || !old.choices().equals(stamp.choices())
                    || !old.emitters().equals(stamp.emitters()) || old.closed() != stamp.closed()
                    || old.orderAllocation() != stamp.orderAllocation()) {
                timing.planReplayMetadataChanged();
                continue;
            }
            // Equal size plus each current id mapping to the same pattern object makes the two
            // binding maps identical.
            boolean sameBindings = entry.sources().size() == bindings.size();
            for (var binding : bindings.entrySet()) {
                sameBindings &= entry.sources().get(binding.getKey()) == binding.getValue();
            }
            if (!sameBindings) {
                timing.planReplayMetadataChanged();
                continue;
            }
            if (bestUpperBound == null) bestUpperBound = entry;
            boolean unchangedStock = old.stock().equals(stamp.stock());
            boolean validStock = entry.guard() != null
                    ? entry.guard().accepts(stock.amounts())
                    : unchangedStock;
            if (validStock) {
                if (!unchangedStock) timing.planReplayStockChanged();
                // A returned plan still goes through observation validation in plan before its
                // result is used.
                return entry; // Let recorded observations prove the exact plan.
            }
        }
        if (bestUpperBound != null && !bestUpperBound.stamp().stock().equals(stamp.stock())) {
            timing.planReplayStockChanged();
        }
        // The fallback has matching metadata but unsuitable stock, so plan can use it only for
        // routes and observations.
        return bestUpperBound;
    }

    /**
     * First pass answers observations from caches and rules without live reads: a mismatch fails
     * at once and unknown ones are queued. Second pass reads the queued ones in batches of up to
     * 256 per access.read, stopping early when the read window expires; each batch returns the
     * next cursor, or -1 on a mismatch.
     */
    private boolean validateObservations(List<Observation> observations) {
        // Released before and after, in finally, so validation starts and ends without holding the
        // access for arithmetic.
        access.releaseForArithmetic();
        try {
            var missing = new ArrayList<Observation>();
            for (var observation : observations) {
                checkpoint.run();
                int status = validateObservation(observation, false);
                if (status < 0) return false;
                if (status == 0) missing.add(observation);
            }

            int cursor = 0;
            while (cursor < missing.size()) {
                int start = cursor;
                cursor = access.read(NativeVmAccess.ReadKind.INPUT_VALIDITY, () -> {
                    int next = start;
                    do {
                        checkpoint.run();
                        // A mismatching observation invalidates this plan, so the
                        // rest of the batch is not read.
                        if (validateObservation(missing.get(next), true) < 0) return -1;
                        next++;
                    } while (next < missing.size() && next - start < 256 && !access.readWindowExpired());
                    return next;
                });
                if (cursor < 0) return false;
            }
            return true;
        } finally {
            access.releaseForArithmetic();
        }
    }

    /**
     * Returns 1 when the input's answer matches the recording, 0 when it cannot be known without a
     * live read and live is false, and -1 on a mismatch or a failure for the key. Example: a
     * recorded validity of true on an input whose exact key equals the key caches true, and the
     * check returns 1.
     */
    private int validateObservation(Observation observation, boolean live) {
        var input = (LiveInput) programs.get(bindings.get(observation.pattern())).inputs[observation.slot()];
        var key = observation.key();
        var expected = observation.answer();
        if (expected.valid() != null && !input.valid.containsKey(key)
                && !input.failures.containsKey(key)) {
            // Validity is filled locally first, from the exact key, then native exact rejection,
            // then a rule; only after those does it take a live probe.
            if (input.exact != null) input.valid.put(key, input.exact.equals(key));
            else if (input.rejectsUnmatchedKeyLocally(key)) input.valid.put(key, false);
            else if (!input.observeRule(key)) {
                if (!live) return 0;
                // observeLive also caches the remainder when the key is accepted or is the primary
                // template.
                input.observeLive(key);
            }
        }
        if (expected.remainderKnown() && !input.remainders.containsKey(key)
                && !input.failures.containsKey(key)) {
            if (input.observeRule(key)) {
                // The rule answered before the invoked method was reached.
            } else if (!live) return 0;
            else {
                try {
                    // getRemainingKey caches the answer, so the comparison below sees it.
                    input.getRemainingKey(key);
                } catch (CancellationException cancelled) {
                    throw cancelled;
                } catch (RuntimeException throwable) {
                    // A failure is cached so the comparison below fails and later calls rethrow
                    // it.
                    input.failures.put(key, throwable);
                }
            }
        }
        var actual = answer(input, key);
        return !input.failures.containsKey(key)
                && (expected.valid() == null || expected.valid().equals(actual.valid()))
                && (!expected.remainderKnown() || actual.remainderKnown()
                && Objects.equals(expected.remainder(), actual.remainder())) ? 1 : -1;
    }

    private void remember(AEKey root, BigInteger requested, boolean craftLess, ReuseStamp stamp, VmQuantities result) {
        if (stamp == null || Boolean.getBoolean("jalbeno.replay.disabled")) return;
        var ordered = new ArrayList<Observation>();

        for (var binding : bindings.entrySet()) {
            var inputs = programs.get(binding.getValue()).inputs;
            for (int index = 0; index < inputs.length; index++) {
                var input = (LiveInput) inputs[index];
                if (!input.failures.isEmpty()) return;
                var keys = new LinkedHashSet<AEKey>(input.validReads);
                keys.addAll(input.remainderReads);
                for (var key : keys) {
                    // The check comes before each add, so at most 8192 observations are kept; a
                    // further key abandons storing the plan.
                    if (ordered.size() == REUSE_OBSERVATIONS) {
                        timing.planReplayIneligible();
                        return;
                    }
                    ordered.add(new Observation(
                            binding.getKey(),
                            index,
                            key,
                            new ObservedAnswer(
                                    input.validReads.contains(key) ? input.valid.get(key) : null,
                                    input.remainderReads.contains(key) ? input.remainders.get(key) : null,
                                    input.remainderReads.contains(key)
                            )
                    ));
                }
            }
        }

        var entry = new ReusablePlan(
                grid,
                level,
                producerService,
                root,
                requested,
                craftLess,
                System.nanoTime(),
                stamp,
                Map.copyOf(bindings),
                List.copyOf(ordered),
                result,
                stockGuard,
                routes
        );
        timing.planReplayObservations(ordered.size());
        synchronized (REUSABLE) {
            // A plan for the same grid, level and request with identical frozen stock is replaced
            // rather than kept beside the new one.
            REUSABLE.removeIf(old -> old.grid() == grid && old.level() == level
                    && old.root().equals(root) && old.requested().equals(requested)
                    && old.craftLess() == craftLess
                    && old.stamp().stock().equals(stamp.stock()));
            // After removal, a full queue loses its oldest plan so the new one fits within 16
            // entries.
            if (REUSABLE.size() == REUSE_ENTRIES) REUSABLE.removeFirst();
            REUSABLE.addLast(entry);
        }
    }

    /** Compares only planning outputs, excluding profiler counters by design. */
    private static boolean sameAccounting(VmQuantities first, VmQuantities second) {
        return first.root().equals(second.root())
                && first.requested().equals(second.requested())
                && first.crafts().equals(second.crafts())
                && first.used().equals(second.used())
                && first.emitted().equals(second.emitted())
                && first.missing().equals(second.missing())
                && first.integerCharges().equals(second.integerCharges())
                && first.stackCharges().equals(second.stackCharges())
                && first.multiplePaths() == second.multiplePaths();
    }

    /**
     * Wraps one grid input for the compiler. valid and remainders cache per-key answers, where a
     * null remainder means none and an absent key means not yet known; failures cache exceptions
     * that are rethrown on later use. Answers come from the exact key, native exact matching,
     * rules or live reads through access, and validReads and remainderReads record what the VM
     * depended on.
     */
    private final class LiveInput implements PatternCompiler.DetachedInput {
        private final IPatternDetails.IInput source;
        private final IPatternDetails pattern;
        private final ICraftingService service;
        private final InputMetadata metadata;
        private final GenericStack[] templates;
        private final long multiplier;
        private final BigInteger scale;
        private AEKey crafted;
        private boolean emitted;
        private AEKey exact;
        private boolean prepared;
        /**
         * True only when the pattern's class is exactly AECraftingPattern and the input's class is
         * its nested Input class; subclasses do not count.
         */
        private final boolean nativeCrafting;
        private final Map<AEKey, Boolean> valid;
        private final Map<AEKey, AEKey> remainders;
        private final Map<AEKey, RuntimeException> failures = new HashMap<>();
        private final Set<AEKey> validReads = new LinkedHashSet<>();
        private final Set<AEKey> remainderReads = new LinkedHashSet<>();
        /**
         * Lets a null bound be cached as well as a computed array.
         */
        private boolean returnBoundResolved;
        private AEKey[] immutableReturnBound;

        LiveInput(IPatternDetails pattern, IPatternDetails.IInput source, ICraftingService service,
                InputMetadata metadata, BigInteger scale) {
            this.pattern = pattern;
            this.source = source;
            this.service = service;
            this.metadata = metadata;
            nativeCrafting = pattern.getClass() == AECraftingPattern.class
                    && source.getClass().getName().equals("appeng.crafting.pattern.AECraftingPattern$Input");
            valid = new HashMap<>();
            remainders = new HashMap<>();
            templates = metadata.templates();
            multiplier = metadata.multiplier();
            this.scale = scale;
        }

        /**
         * Does its work once; if a step throws, prepared stays false and the next call starts
         * over. It checks that the template is in the stock snapshot, caches its emitter answer,
         * decides the exact key and, when nothing produces the primary template, looks for a fuzzy
         * substitute whose producers exist.
         */
        private void prepare() {
            checkpoint.run();
            if (prepared) return;
            var template = templates[0];
            // Matches the processing pattern's own Input class by name, excluding subclasses.
            boolean externallyValidated = pattern instanceof AEProcessingPattern
                    && source.getClass().getName().equals(
                    "appeng.crafting.pattern.AEProcessingPattern$Input");
            // Called for its check: inputAmount throws when the template is absent from the stock
            // snapshot.
            inputAmount(template.what());
            emitted = canEmit(service, template.what());
            boolean nativeExact = nativeCrafting
                    && templates.length == 1 && metadata.nativeExact();
            // A processing input with one template is taken as exact, accepted and without
            // remainder, with no probe.
            if (externallyValidated && templates.length == 1) {
                exact = template.what();
                valid.put(template.what(), true);
                remainders.put(template.what(), null);
            } else {
                observe(template.what());
                // Native exact crafting uses the template as its exact key only when the probe
                // accepted it with a known null remainder.
                exact = nativeExact && accepted(template.what())
                        && remainders.containsKey(template.what())
                        && remainders.get(template.what()) == null ? template.what() : null;
            }
            var active = template.what();
            // A substitute is searched only when a crafting service exists, the template is
            // neither emittable nor exact and no pattern produces it.
            if (service != null && !emitted && exact == null && choicesFor(service, template.what()).isEmpty()) {
                for (var possible : templates) {
                    checkpoint.run();
                    // Only templates with the same amount as the first one may be substituted.
                    if (possible.amount() != template.amount()) continue;
                    // The filter probes each candidate key and accepts only keys this input
                    // accepts, so a substitute is always valid here; the first template yielding
                    // one wins.
                    var fuzzy = access.read(NativeVmAccess.ReadKind.FUZZY, () -> service.getFuzzyCraftable(
                            possible.what(),
                            key -> {
                                observe(key);
                                return accepted(key);
                            }
                    ));
                    if (fuzzy != null) {
                        active = fuzzy;
                        break;
                    }
                }
            }
            crafted = active;
            // The substitute must also be present in the stock snapshot, or this throws.
            inputAmount(crafted);
            prepared = true;
        }

        @Override public GenericStack[] getPossibleInputs() { return templates; }
        @Override public long getMultiplier() { return multiplier; }
        /**
         * Example: multiplier 3 and scale 4 give an exact multiplier of 12.
         */
        @Override public BigInteger exactMultiplier() { return BigInteger.valueOf(multiplier).multiply(scale); }
        @Override public AEKey craftedKey() {
            prepare();
            return crafted;
        }
        @Override public boolean emittable() {
            prepare();
            return emitted;
        }
        @Override public AEKey exactKey() {
            prepare();
            return exact;
        }
        /**
         * False for an exact input; true before the catalog is prepared. Otherwise true when any
         * cached remainder is non-null, or when a template family was left open in prepare; the
         * keys consulted are recorded as remainder reads while the VM runs.
         */
        @Override public boolean mayReturnItems() {
            prepare();
            if (exact != null) return false;
            if (!catalogPrepared) return true;
            for (var entry : remainders.entrySet()) {
                if (entry.getValue() != null) {
                    if (recordingReads) remainderReads.add(entry.getKey());
                    return true;
                }
            }
            if (recordingReads) remainderReads.addAll(remainders.keySet());
            // Families left open during preparation may still return items.
            for (var template : templates) {
                if (openCandidateFamilies.contains(template.what().getPrimaryKey()))
                    return true;
            }
            return false;
        }
        /**
         * Exact inputs consume only their key, and native exact inputs reject other keys.
         * Otherwise a key in the family of the first matching template is consumable unless it is
         * cached as invalid; a key not yet probed counts as consumable.
         */
        @Override public boolean mayConsumeOutput(AEKey key) {
            prepare();
            if (exact != null) return exact.equals(key);
            if (rejectsUnmatchedKeyLocally(key)) return false;
            for (var template : templates) {
                if (!template.what().getPrimaryKey().equals(key.getPrimaryKey())) continue;
                if (recordingReads && valid.containsKey(key)) validReads.add(key);
                return !valid.containsKey(key) || Boolean.TRUE.equals(valid.get(key));
            }
            return false;
        }
        /**
         * An empty array means the input returns nothing; null means no bound is known, as before
         * the catalog is prepared or after any failure. A rule-derived bound is preferred;
         * otherwise, in a closed domain, the bound is the non-null cached remainders.
         */
        @Override public AEKey[] returnFamilyUpperBound() {
            prepare();
            if (exact != null) return new AEKey[0];
            if (!catalogPrepared || !preparationFailures.isEmpty() || !failures.isEmpty())
                return null;
            if (!returnBoundResolved) {
                immutableReturnBound = immutableReturnFamilyBound();
                returnBoundResolved = true;
            }
            if (immutableReturnBound != null) return immutableReturnBound;
            if (!candidateDomainClosed) return null;
            if (recordingReads) remainderReads.addAll(remainders.keySet());
            return remainders.values().stream().filter(Objects::nonNull)
                    .toArray(AEKey[]::new);
        }
        /**
         * With a rule, each sampled key's family bound is merged; if the rule gives no bound for
         * any one key, the whole result is null. Without a rule the result is null.
         */
        private AEKey[] immutableReturnFamilyBound() {
            var rule = metadata.rule();
            if (rule != null) {
                var merged = new LinkedHashSet<AEKey>();
                // A fuzzy recipe may substitute any input template, so its
                // remainder can belong to the recorded crafted output or to
                // any possible template family, not merely the primary one.
                var sampled = new LinkedHashSet<AEKey>();
                sampled.add(crafted);
                for (var template : templates) sampled.add(template.what());
                boolean closed = true;
                for (var key : sampled) {
                    var familyBound = rule.returnFamilyUpperBound(key);
                    if (familyBound == null) {
                        closed = false;
                        break;
                    }
                    Collections.addAll(merged, familyBound);
                }
                if (closed) return merged.toArray(AEKey[]::new);
                return null;
            }
            return null;
        }
        /**
         * True when the answer is known without a live read; observeRule caches the rule's answer
         * as a side effect.
         */
        @Override public boolean isCandidatePrepared(AEKey key) {
            prepare();
            return exact != null || rejectsUnmatchedKeyLocally(key)
                    || valid.containsKey(key) || failures.containsKey(key)
                    || observeRule(key);
        }
        /**
         * Only keys whose answers are not known locally are probed, all inside one INPUT_VALIDITY
         * read.
         */
        @Override public void prepareCandidates(Collection<AEKey> keys) {
            prepare();
            var missing = new LinkedHashSet<AEKey>();
            for (var key : keys) {
                if (!isCandidatePrepared(key)) missing.add(key);
            }
            if (missing.isEmpty()) return;
            access.read(NativeVmAccess.ReadKind.INPUT_VALIDITY, () -> {
                for (var key : missing) observe(key);
                return null;
            });
        }
        /**
         * The level argument is not used; live probes use the context's own level.
         */
        @Override public boolean isValid(AEKey key, Level ignored) {
            prepare();
            // Never compile a pull from an item that the bounded snapshot did
            // not observe.
            inputAmount(key);
            checkpoint.run();
            if (exact != null) return exact.equals(key);
            observe(key);
            return accepted(key);
        }
        /**
         * A cached failure is rethrown; a key with no cached answer counts as not accepted.
         */
        private boolean accepted(AEKey key) {
            var failure = failures.get(key);
            if (failure != null) throw failure;
            if (recordingReads && valid.containsKey(key)) validReads.add(key);
            return Boolean.TRUE.equals(valid.get(key));
        }
        /**
         * Native crafting without substitution accepts only the first template's key.
         */
        private boolean rejectsUnmatchedKeyLocally(AEKey value) {
            return nativeCrafting && metadata.nativeExact()
                    && !templates[0].what().equals(value);
        }
        /**
         * Does nothing for a key with a cached answer or failure; otherwise tries native exact
         * rejection, then a rule, and only then reads the grid.
         */
        private void observe(AEKey key) {
            checkpoint.run();
            boolean known = valid.containsKey(key) || failures.containsKey(key);
            timing.cache(NativeVmTiming.Cache.INPUT, known);
            if (known) return;
            if (rejectsUnmatchedKeyLocally(key)) {
                valid.put(key, false);
                return;
            }
            if (observeRule(key)) return;
            // Once the catalog is prepared, the live probe also looks ahead
            // along the returned remainder chain in the same read.
            if (catalogPrepared) {
                access.read(NativeVmAccess.ReadKind.INPUT_VALIDITY, () -> {
                    observeLive(key);
                    observeReturnedBatch(key);
                    return null;
                });
            } else {
                observeLive(key);
            }
        }
        // Follows the remainder chain within the first key's family, then probes
        // the peer inputs of that family, within a bounded probe budget.
        private void observeReturnedBatch(AEKey first) {
            var queue = new ArrayDeque<AEKey>();
            var seen = new HashSet<AEKey>();
            queue.add(first);
            seen.add(first);
            // The budget counts every step in both loops, so at most 64 probes happen per batch.
            int probed = 0;
            var key = first;
            while (true) {
                checkpoint.run();
                if (access.readWindowExpired() || probed++ >= RETURN_LOOKAHEAD_PROBES) return;
                if (!isCandidatePrepared(key)) observeLive(key);
                var next = remainders.get(key);
                // The chain continues only through keys that are accepted, have a remainder in the
                // first key's family and are new, while fewer than 16 keys have been seen.
                // Example: A returns B and B returns C in one family, so A, B and C are probed
                // before the chain stops at a null remainder.
                if (!failures.containsKey(key) && Boolean.TRUE.equals(valid.get(key))
                        && next != null && next.getPrimaryKey().equals(first.getPrimaryKey())
                        && seen.size() < RETURN_LOOKAHEAD_KEYS && seen.add(next)) {
                    queue.add(next);
                    key = next;
                    continue;
                }
                break;
            }
            // Each key collected along the chain is then probed on every input listed for the
            // family; new same-family remainders found there are queued as well.
            while (!queue.isEmpty()) {
                key = queue.remove();
                for (var peer : inputsByFamily.getOrDefault(
                        first.getPrimaryKey(), List.of())) {
                    checkpoint.run();
                    if (access.readWindowExpired() || probed++ >= RETURN_LOOKAHEAD_PROBES) {
                        return;
                    }
                    if (!peer.isCandidatePrepared(key)) {
                        peer.observeLive(key);
                    }
                    var next = peer.remainders.get(key);
                    if (!peer.failures.containsKey(key)
                            && Boolean.TRUE.equals(peer.valid.get(key)) && next != null
                            && next.getPrimaryKey().equals(first.getPrimaryKey())
                            && seen.size() < RETURN_LOOKAHEAD_KEYS && seen.add(next)) {
                        queue.add(next);
                    }
                }
            }
        }

        /**
         * Applies only to native crafting inputs with a rule and to item keys that rule cannot
         * answer. A captured tool rule answers directly; otherwise one step to a same-family
         * remainder whose tool rule is known adds one use to that rule's count.
         */
        @Override public PatternCompiler.FiniteUse finiteUse(AEKey key) {
            prepare();
            if (!nativeCrafting || metadata.rule() == null || !(key instanceof AEItemKey first)
                    || metadata.rule().evaluate(key) != null) return null;
            var direct = toolRules.get(NativeToolRule.base(first));
            if (direct != null) return direct.finiteUse(first);

            // Without a known tool rule, step once to the remainder and use its
            // tool rule, if one is captured.
            var returned = getRemainingKey(key);
            if (!(returned instanceof AEItemKey second)
                    || !key.getPrimaryKey().equals(second.getPrimaryKey())
                    || metadata.rule().evaluate(second) != null) return null;
            // The result is discarded; reading the next remainder may capture a tool rule for the
            // returned item before it is looked up.
            getRemainingKey(returned);
            var tailRule = toolRules.get(NativeToolRule.base(second));
            var tail = tailRule == null ? null : tailRule.finiteUse(second);
            if (tail == null) return null;
            return new PatternCompiler.FiniteUse() {
                // Example: a tail with 5 uses gives 6, and after(3) returns tail.after(2).
                @Override public BigInteger uses() { return tail.uses().add(BigInteger.ONE); }
                @Override public AEKey after(BigInteger consumed) {
                    if (consumed.equals(BigInteger.ONE)) return returned;
                    return tail.after(consumed.subtract(BigInteger.ONE));
                }
            };
        }

        /**
         * Tries the input's rule and, failing that, a captured tool rule, whose answer counts as
         * accepted with its remainder. When either answers, validity and remainder are cached and
         * true is returned; with the jalbeno.rules.verify property set, the answer is also checked
         * against a live read and a mismatch throws.
         */
        private boolean observeRule(AEKey key) {
            var rule = metadata.rule();
            if (rule == null) return false;
            var answer = rule.evaluate(key);
            if (answer == null && key instanceof AEItemKey item) {
                var tool = toolRules.get(NativeToolRule.base(item));
                var remainder = tool == null ? null : tool.evaluate(item);
                if (remainder != null) {
                    answer = new NativeCraftingRule.Decision(true, remainder);
                    timing.toolRuleAnswer();
                }
            }
            if (answer == null) return false;
            if (Boolean.getBoolean("jalbeno.rules.verify")) {
                var expected = answer;
                access.read(NativeVmAccess.ReadKind.INPUT_VALIDITY, () -> {
                    boolean accepted = templates[0].what().equals(key)
                            || source.isValid(key, level);
                    AEKey remainder = accepted ? source.getRemainingKey(key) : null;
                    if (accepted != expected.accepted()
                            || !Objects.equals(remainder, expected.remainder()))
                        throw new IllegalStateException(
                                "Crafting rule mismatch: " + key.getId());
                    return null;
                });
            }
            valid.put(key, answer.accepted());
            remainders.put(key, answer.remainder());
            return true;
        }
        /**
         * Native crafting always accepts its primary template, and that probe is counted as a
         * remainder read. A remainder is read only for accepted keys or the primary template;
         * others cache a null remainder. A runtime failure is cached for the key, while
         * cancellation passes through.
         */
        private void observeLive(AEKey key) {
            try {
                var primaryTemplate = nativeCrafting && templates[0].what().equals(key);
                var read = primaryTemplate
                        ? NativeVmAccess.ReadKind.INPUT_REMAINDER
                        : NativeVmAccess.ReadKind.INPUT_VALIDITY;
                var result = access.read(read, () -> {
                    boolean accepted = nativeCrafting && templates[0].what().equals(key)
                            || source.isValid(key, level);
                    return new CandidateDecision(
                            accepted,
                            accepted || templates[0].what().equals(key) ? readRemainder(key) : null
                    );
                });
                valid.put(key, result.accepted());
                remainders.put(key, result.remainder());
            } catch (CancellationException cancelled) {
                throw cancelled;
            } catch (RuntimeException failure) {
                failures.put(key, failure);
            }
        }
        /**
         * Returns null for the exact key, and for non-item keys under native crafting. A cached
         * failure is rethrown; a cache miss is answered by a rule or by one live read and then
         * cached, and the key is recorded as a remainder read while the VM runs.
         */
        @Override public AEKey getRemainingKey(AEKey template) {
            prepare();
            checkpoint.run();
            if (exact != null && exact.equals(template)) return null;
            // Native crafting inputs only yield remainders for item keys.
            if (nativeCrafting && !(template instanceof AEItemKey)) return null;
            if (failures.containsKey(template)) throw failures.get(template);
            boolean cached = remainders.containsKey(template);
            timing.cache(NativeVmTiming.Cache.REMAINDER, cached);
            if (!cached && !observeRule(template)) {
                remainders.put(template, access.read(
                        NativeVmAccess.ReadKind.INPUT_REMAINDER,
                        () -> readRemainder(template)
                ));
            }
            if (recordingReads) remainderReads.add(template);
            return remainders.get(template);
        }
        /**
         * After the live read, a tool rule may be captured for audited items of rule-backed native
         * crafting, up to 256 rules, keeping the first captured per base.
         */
        private AEKey readRemainder(AEKey template) {
            var remainder = source.getRemainingKey(template);
            // Capture tool rules only for audited items of rule-backed native crafting.
            if (nativeCrafting && metadata.rule() != null
                    && toolRules.size() < 256 && template instanceof AEItemKey item
                    && NativeToolRule.auditedItem(item)
                    && !toolRules.containsKey(NativeToolRule.base(item))) {
                var rule = NativeToolRule.capture(template, remainder);
                if (rule != null && toolRules.putIfAbsent(rule.base(), rule) == null) {
                    timing.toolRuleCaptured();
                }
            }
            // Class and key details are built only when detailed timing is on; otherwise empty
            // strings are passed.
            timing.remainderRead(
                    timing.detailed() ? source.getClass().getName() : "",
                    timing.detailed()
                            ? template.getId() + (remainder == null ? ""
                                    : "@" + NativeCraftingRule.recipeKind(pattern)
                                            + (metadata.rule() == null ? ":opaque" : ":snapshot"))
                            : "",
                    remainder == null
            );
            return remainder;
        }
    }

    private record CandidateDecision(boolean accepted, AEKey remainder) {}

    /**
     * Answers definition, outputs, scale and input count from a skeleton read earlier; input
     * wrappers are built on first use, in one INPUT_METADATA read, with rules captured per slot
     * for crafting patterns.
     */
    private final class LivePattern implements PatternCompiler.DetachedPattern {
        private final IPatternDetails source;
        private final ICraftingService service;
        private final PatternSkeleton skeleton;
        private IPatternDetails.IInput[] inputs;

        LivePattern(IPatternDetails source, ICraftingService service, PatternSkeleton skeleton) {
            this.source = source;
            this.service = service;
            this.skeleton = skeleton;
        }

        @Override public AEItemKey getDefinition() { return skeleton.definition(); }
        @Override public GenericStack[] getOutputs() { return skeleton.outputs(); }
        @Override public BigInteger outputScale() { return skeleton.scale(); }
        @Override public int inputCount() { return skeleton.inputs().length; }

        @Override
        public IPatternDetails.IInput[] getInputs() {
            // A pattern that failed during prepare keeps failing here instead of rebuilding its
            // inputs.
            var failure = preparationFailures.get(this);
            if (failure != null) throw failure;
            if (inputs == null) {
                var metadata = access.read(NativeVmAccess.ReadKind.INPUT_METADATA, () -> {
                    var result = new InputMetadata[skeleton.inputs().length];
                    var recipe = skeleton.semantics();
                    boolean crafting = recipe.getClass() == AECraftingPattern.class;
                    // Native exact matching applies to crafting patterns that do not allow
                    // substitution.
                    boolean exact = crafting && !((AECraftingPattern) recipe).canSubstitute();
                    // Rules are captured only for crafting patterns, one per input slot; other
                    // patterns get none.
                    var rules = crafting
                            ? NativeCraftingRule.capture((AECraftingPattern) recipe, level)
                            : null;
                    for (int index = 0; index < result.length; index++) {
                        var encoded = skeleton.inputs()[index];
                        result[index] = new InputMetadata(
                                encoded.getPossibleInputs().clone(), encoded.getMultiplier(),
                                exact, rules == null ? null : rules[index]
                        );
                    }
                    return result;
                });
                var wrapped = new IPatternDetails.IInput[metadata.length];
                for (int index = 0; index < wrapped.length; index++) {
                    wrapped[index] = new LiveInput(
                            skeleton.semantics(), skeleton.inputs()[index], service, metadata[index], skeleton.scale()
                    );
                }
                // Assigned only once every wrapper is built, so a failed read leaves inputs null
                // and is retried on the next call.
                inputs = wrapped;
            }
            return inputs;
        }
    }

    private record InputMetadata(GenericStack[] templates, long multiplier, boolean nativeExact, NativeCraftingRule rule) {}

    /**
     * The snapshot throws IllegalStateException for a key it does not hold; the reason is recorded
     * for timing and the exception is rethrown.
     */
    private BigInteger inputAmount(AEKey key) {
        try {
            return stock.amount(key);
        } catch (IllegalStateException missing) {
            timing.failureReason("snapshot_input_missing", missing);
            throw missing;
        }
    }

    private record PatternSkeleton(
            AEItemKey definition,
            IPatternDetails semantics,
            IPatternDetails.IInput[] inputs,
            GenericStack[] outputs,
            BigInteger scale
    ) {}

    Map<String, IPatternDetails> bindings() { return Map.copyOf(bindings); }

    /**
     * Whether the total of any output over the given executions exceeds the
     * range of a long.
     */
    boolean widePendingOutputs(Map<String, BigInteger> executions) {
        // Example: a count of 2^40, an output amount of 2^20 and a scale of 8 total 2^63, whose
        // bitLength is 64, above 63, so the method returns true.
        var totals = new LinkedHashMap<AEKey, BigInteger>();
        executions.forEach((id, count) -> {
            for (var output : programs.get(bindings.get(id)).getOutputs()) {
                totals.merge(output.what(), count.multiply(
                        BigInteger.valueOf(output.amount())
                ).multiply(programs.get(bindings.get(id)).outputScale()), BigInteger::add);
            }
        });
        return totals.values().stream().anyMatch(value -> value.bitLength() > Long.SIZE - 1);
    }

    /**
     * Resolved once through the requester's own grid node, which may differ from the grid field;
     * null when the requester has no node, and that null is cached too.
     */
    private ICraftingService producerService() {
        if (!producerServiceResolved) {
            producerService = access.read(NativeVmAccess.ReadKind.GRID, () -> {
                var node = requester.getGridNode();
                return node == null ? null : node.getGrid().getCraftingService();
            });
            producerServiceResolved = true;
        }
        return producerService;
    }

    /**
     * Resolved once from the context's grid, unlike the producer service.
     */
    private ICraftingService emitterService() {
        if (!emitterServiceResolved) {
            emitterService = access.read(NativeVmAccess.ReadKind.GRID, grid::getCraftingService);
            emitterServiceResolved = true;
        }
        return emitterService;
    }

    /**
     * A null service never emits and caches nothing. Before the catalog is prepared a missing
     * answer is read live and cached; afterwards a missing key throws with a recorded reason.
     */
    private boolean canEmit(ICraftingService service, AEKey key) {
        if (service == null) return false;
        var cached = emitterAnswers.computeIfAbsent(service, ignored -> new HashMap<>());
        var answer = cached.get(key);
        timing.cache(NativeVmTiming.Cache.EMITTER, answer != null);
        if (answer != null) return answer;
        if (catalogPrepared) {
            var missing = new IllegalStateException("Emitter key outside the order snapshot: " + key);
            timing.failureReason("snapshot_emitter_missing", missing);
            throw missing;
        }
        answer = access.read(NativeVmAccess.ReadKind.EMITTER, () -> service.canEmitFor(key));
        cached.put(key, answer);
        return answer;
    }

    /**
     * Cached per key whichever service is passed in; before the catalog is prepared a miss is read
     * live and stored as an immutable copy, and afterwards a miss throws.
     */
    private List<IPatternDetails> choicesFor(ICraftingService service, AEKey key) {
        var cached = producerChoices.get(key);
        timing.cache(NativeVmTiming.Cache.PRODUCER, cached != null);
        if (cached != null) return cached;
        if (catalogPrepared) {
            var missing = new IllegalStateException("Producer key outside the order snapshot: " + key);
            timing.failureReason("snapshot_producer_missing", missing);
            throw missing;
        }
        var choices = access.read(NativeVmAccess.ReadKind.PRODUCER, () -> List.copyOf(service.getCraftingFor(key)));
        producerChoices.put(key, choices);
        return choices;
    }

    /**
     * Wraps a key's producers in discovery order, in batches of 16; each batch reads all of its
     * unseen patterns in one PATTERN read. A new pattern's id comes from the current binding
     * count: the third pattern registered gets vm-2.
     */
    private List<IPatternDetails> candidates(AEKey key) {
        checkpoint.run();
        // Misses are cached too.
        var cached = programsByKey.get(key);
        timing.cache(NativeVmTiming.Cache.PROGRAM, cached != null);
        if (cached != null) return cached;
        var service = producerService();
        // With no producer service every key has no candidates, and that empty answer is cached.
        if (service == null) {
            programsByKey.put(key, List.of());
            return List.of();
        }
        var sources = choicesFor(service, key);
        var result = new ArrayList<IPatternDetails>(sources.size());
        for (int offset = 0; offset < sources.size(); offset += 16) {
            checkpoint.run();
            var batch = sources.subList(offset, Math.min(offset + 16, sources.size()));
            var unknown = batch.stream()
                    .filter(source -> !programs.containsKey(source)).toList();
            if (!unknown.isEmpty()) {
                var values = access.read(
                NativeVmAccess.ReadKind.PATTERN,
                () -> {
                    var prepared = new IdentityHashMap<IPatternDetails, PatternSkeleton>();
                    for (var source : unknown) {
                        var coefficients = NativePatternCoefficients.read(source);
                        var recipe = coefficients.pattern();
                        prepared.put(source, new PatternSkeleton(
                                source.getDefinition(),
                                recipe,
                                recipe.getInputs().clone(),
                                recipe.getOutputs().clone(),
                                coefficients.scale()
                        ));
                    }
                    return prepared;
                });
                for (var source : unknown) {
                    // Skips a pattern listed twice in one batch, since its first entry has already
                    // registered it.
                    if (programs.containsKey(source)) continue;
                    var encoded = new LivePattern(source, service, values.get(source));
                    var id = "vm-" + bindings.size();
                    programs.put(source, encoded);
                    ids.put(encoded, id);
                    bindings.put(id, source);
                    timing.patternType(source.getClass().getName());
                }
            }
            // Wrappers are added in the producer service's order, so the default resolver's first
            // choice follows it.
            for (var source : batch) result.add(programs.get(source));
        }
        // The immutable copy is cached and shared by every later caller for this key.
        var visible = List.copyOf(result);
        programsByKey.put(key, visible);
        return visible;
    }
}
