/*
 * execute snapshots the stock in start, then run plans the root on a fresh State through request.
 * request recurses through craft, then apply or aggregate, and through input, consume and wear for
 * each slot. Alternative producers are tried on State copies, and one copy is adopted whole. The
 * producer and acceptance caches, drawn and shortKeys for the stock guard, the route records and
 * the counters live outside State and last across runs. Counters and caches are never reset, so
 * they add up across executes on one VM.
 */
package com.jalbeno.addon.vm;

import appeng.api.crafting.IPatternDetails;
import appeng.api.stacks.AEKey;

import com.jalbeno.addon.compiler.PatternCompiler;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.function.Function;
import java.util.function.LongConsumer;
import java.util.function.Predicate;

/**
 * Plans "craft N of root with this stock" over BigInteger amounts. Keys are taken from the pool of
 * crafted items, then from the network, then emitted, reported missing or crafted by the first
 * producer whose trial adds nothing missing. Unique single-output producer chains are compiled
 * with {@link VmDemandProgram.Compiler} and, with order allocation on, applied as aggregated
 * blocks that give exactly what node-by-node planning gives.
 */
public final class CraftingVM {
    private static final BigInteger ZERO = BigInteger.ZERO;
    private static final BigInteger ONE = BigInteger.ONE;
    private static final BigInteger EIGHT = BigInteger.valueOf(8L);
    private static final long PROGRESS_STEP = 4096;

    private final Object owner;
    private final Function<AEKey, IPatternDetails> resolver;
    private Function<AEKey, List<IPatternDetails>> allPatterns;
    private boolean orderAllocation;
    private Predicate<AEKey> emitter = key -> false;
    private Runnable checkpoint = () -> {};
    private LongConsumer progress = work -> {};
    private VmRouteCache validatedRoutes;
    private Map<IPatternDetails, String> ids;

    /**
     * Producer lists by key, filled lazily and shared with the compiler; never cleared, so lookups
     * carry over between runs and executes.
     */
    private final Map<AEKey, List<IPatternDetails>> known = new HashMap<>();
    private Function<AEKey, List<IPatternDetails>> producers;
    private VmDemandProgram.Compiler compiler;
    /**
     * Identity set of patterns already looked up, used only to count compile hits and misses.
     */
    private final Set<IPatternDetails> compiled = Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * Memoized isValid answers per slot and key; the map is keyed by identity, so equal but
     * distinct slots keep separate caches.
     */
    private final Map<IPatternDetails.IInput, Map<AEKey, Boolean>> accepted = new IdentityHashMap<>();
    /**
     * Slots whose prepareCandidates has been called; each slot is prepared at most once per VM,
     * with the stock keys of the first execute that reached it.
     */
    private final Set<IPatternDetails.IInput> preparedInputs = Collections.newSetFromMap(new IdentityHashMap<>());
    /** Keys being crafted on the current path; asking for one again is a cycle and is missing. */
    private final Set<AEKey> active = new HashSet<>();
    private Map<AEKey, BigInteger> stock = Map.of();
    /**
     * Maps a primary key to the stock keys of that family with a positive amount, in the stock
     * map's order; candidate searches the network through it.
     */
    private final Map<Object, List<AEKey>> stockFamilies = new HashMap<>();
    /**
     * Per key, the largest cumulative amount any State of the current execute took from stock; a
     * key read while empty is recorded as zero.
     */
    private final Map<AEKey, BigInteger> drawn = new HashMap<>();
    /**
     * Keys that came up short after pool and stock in this execute, plus aggregated intermediates;
     * the guard pins each of these to its whole stock amount.
     */
    private final Set<AEKey> shortKeys = new HashSet<>();

    /**
     * Routes recorded during this execute; null unless setValidatedRoutes was called.
     */
    private VmRouteCache routes;
    private VmStockGuard guard;
    private String status = "idle";
    private long instructions, work, stateCopies, branchTrials, branchEntries, aggregatedBlocks, skippedIterations,
            reusedRoutes;
    /**
     * Progress is reported when work reaches this value, which then moves to work plus 4096.
     */
    private long nextProgress = PROGRESS_STEP;

    /**
     * @param owner    the planning context the VM works for
     * @param resolver the first producer of a key, or null; used when no all-patterns resolver is set
     */
    public CraftingVM(Object owner, Function<AEKey, IPatternDetails> resolver) {
        this.owner = owner;
        this.resolver = resolver;
    }

    /**
     * Read only by the first execute, which fixes the producer source and builds the compiler; a
     * later call is not seen.
     */
    public void setAllPatternsResolver(Function<AEKey, List<IPatternDetails>> resolver) { allPatterns = resolver; }
    public void setOrderAllocation(boolean enabled) { orderAllocation = enabled; }
    public void setEmitterResolver(Predicate<AEKey> emitter) { this.emitter = emitter; }
    /** Called at every step; whatever it throws ends the run unchanged. */
    public void setCheckpoint(Runnable checkpoint) { this.checkpoint = checkpoint; }
    public void setProgressListener(LongConsumer listener) { progress = listener; }
    /** Routes of an earlier run whose observations still hold; ids name the patterns across runs. */
    public void setValidatedRoutes(VmRouteCache routes, Map<IPatternDetails, String> ids) {
        validatedRoutes = routes;
        this.ids = ids;
        this.routes = new VmRouteCache();
    }

    public VmStockGuard stockGuard() { return guard; }
    public VmRouteCache routes() { return routes; }
    public long reusedRoutes() { return reusedRoutes; }
    public String planningStatus() { return status; }
    public long instructions() { return instructions; }
    public long work() { return work; }
    public long stateCopies() { return stateCopies; }
    public long branchTrials() { return branchTrials; }
    public long branchEntries() { return branchEntries; }
    public long aggregatedBlocks() { return aggregatedBlocks; }
    public long skippedIterations() { return skippedIterations; }

    /** Everything a plan changes; trials work on copies and keep or drop them whole. */
    private static final class State {
        /**
         * Amount taken from the network per key in this State; available subtracts it from stock.
         */
        final Map<AEKey, BigInteger> taken = new HashMap<>();
        /**
         * Crafted surplus and returned items; insertion order decides which pooled key a slot
         * picks first.
         */
        final Map<AEKey, BigInteger> pool = new LinkedHashMap<>();
        final Map<AEKey, BigInteger> used = new LinkedHashMap<>();
        final Map<AEKey, BigInteger> emitted = new LinkedHashMap<>();
        final Map<AEKey, BigInteger> missing = new LinkedHashMap<>();
        final Map<IPatternDetails, BigInteger> crafts = new LinkedHashMap<>();
        VmByteCost bytes = VmByteCost.ZERO;
        BigInteger missingTotal = ZERO;
        /**
         * Set once any key had more than one producer, even when the first producer worked.
         */
        boolean multiplePaths;

        State copy() {
            var copy = new State();
            copy.adopt(this);
            return copy;
        }

        /**
         * Copies every field of other; copy uses it to branch, and request uses it to commit the
         * chosen trial.
         */
        void adopt(State other) {
            replace(taken, other.taken);
            replace(pool, other.pool);
            replace(used, other.used);
            replace(emitted, other.emitted);
            replace(missing, other.missing);
            replace(crafts, other.crafts);
            bytes = other.bytes;
            missingTotal = other.missingTotal;
            multiplePaths = other.multiplePaths;
        }

        private static <K> void replace(Map<K, BigInteger> target, Map<K, BigInteger> source) {
            // Adopting its own maps would otherwise clear them before copying.
            if (target == source) return;
            target.clear();
            target.putAll(source);
        }
    }

    public VmCraftingPlan execute(PatternCompiler.Request request, VmSimulationState state, boolean craftLess) {
        start(state);
        var root = request.root();
        var amount = request.amount();
        status = "planning";
        var plan = run(root, amount);
        // Only when the full request leaves something missing and more than one was asked for.
        if (craftLess && plan.missingTotal.signum() > 0 && amount.compareTo(ONE) > 0) {
            // The largest amount below the request that leaves nothing missing, if one does.
            status = "craft_less";
            var single = run(root, ONE);
            // If even one leaves something missing, the full plan is kept with what it is missing.
            if (single.missingTotal.signum() == 0) {
                var good = ONE;
                var bad = amount;
                var best = single;
                // Keeps good as an amount with nothing missing and bad as one with something
                // missing. Example: amount 10 where up to 6 works: middle 5 is good, 7 is bad, 6
                // is good, and the loop stops at good 6.
                while (bad.subtract(good).compareTo(ONE) > 0) {
                    var middle = good.add(bad).shiftRight(1);
                    var trial = run(root, middle);
                    if (trial.missingTotal.signum() == 0) {
                        good = middle;
                        best = trial;
                    } else {
                        bad = middle;
                    }
                }
                plan = best;
                amount = good;
            }
        }
        // The counters add up over every run of this execute and of earlier ones, so an aggregated
        // block in any run gives aggregated.
        status = aggregatedBlocks > 0 ? "aggregated" : "nodes";
        // drawn holds the draws of every run, including trial amounts larger than the one kept, so
        // the guard covers them too.
        guard = guard();
        // Final report, so listeners see the total even when it is below the next threshold.
        progress.accept(work);
        return new VmCraftingPlan(new VmCraftingPlan.Stack(root, amount), plan.bytes.ceil(),
                plan.missingTotal.signum() > 0, plan.multiplePaths, counter(plan.used), counter(plan.emitted),
                counter(plan.missing), Collections.unmodifiableMap(new LinkedHashMap<>(plan.crafts)));
    }

    private void start(VmSimulationState state) {
        if (compiler == null) {
            // Without an all-patterns resolver, a key has at most the one producer the resolver
            // returns.
            producers = allPatterns != null ? allPatterns : key -> {
                var first = resolver.apply(key);
                return first == null ? List.of() : List.of(first);
            };
            compiler = new VmDemandProgram.Compiler(known, producers, this::step);
        }
        stock = state.stock();
        stockFamilies.clear();
        stock.forEach((key, amount) -> {
            if (amount.signum() > 0)
                stockFamilies.computeIfAbsent(key.getPrimaryKey(), ignored -> new ArrayList<>()).add(key);
        });
        drawn.clear();
        shortKeys.clear();
        // The previous guard is dropped; stockGuard returns null until this execute finishes.
        guard = null;
        if (routes != null) routes.routes.clear();
    }

    private State run(AEKey root, BigInteger amount) {
        var state = new State();
        // Each run starts with no key on the current path.
        active.clear();
        request(state, root, amount, true);
        return state;
    }

    private void step() {
        // Interruption is checked before the checkpoint, so an interrupted thread is cancelled
        // without running the checkpoint; the compiler calls this too.
        if (Thread.currentThread().isInterrupted()) throw new CancellationException("VM planning cancelled");
        checkpoint.run();
    }

    private void tick(long units) {
        step();
        instructions++;
        work += units;
        // Example: work going from 4090 to 4100 passes 4096, reports 4100 and sets the next
        // threshold to 8196.
        if (work >= nextProgress) {
            nextProgress = work + PROGRESS_STEP;
            progress.accept(work);
        }
    }

    private List<IPatternDetails> producers(AEKey key) {
        return known.computeIfAbsent(key, producers);
    }

    /** Consumes amount of key: pool, then network (never for the root), then emitted, crafted or missing. */
    private void request(State state, AEKey key, BigInteger amount, boolean root) {
        tick(1);
        // A zero or negative amount needs nothing and records nothing.
        if (amount.signum() <= 0) return;
        var rest = takePool(state, key, amount);
        // The root is never taken from the network, so asking for something that is in stock still
        // crafts it.
        if (!root) rest = takeStock(state, key, rest);
        if (rest.signum() == 0) return;
        // A non-root key still needed after pool and stock puts its whole stock amount into the
        // guard's fixed set.
        if (!root) shortKeys.add(key);
        if (emitter.test(key)) {
            add(state.emitted, key, rest);
            return;
        }
        var choices = producers(key);
        // No producer, or the key is already on the path and would be a cycle: the rest is
        // reported missing instead.
        if (choices.isEmpty() || !active.add(key)) {
            addMissing(state, key, rest);
            return;
        }
        try {
            // A single producer is applied to state directly, without a copy.
            if (choices.size() == 1) {
                craft(state, choices.get(0), key, rest);
                return;
            }
            state.multiplePaths = true;
            branchEntries++;
            State first = null;
            for (var pattern : choices) {
                branchTrials++;
                stateCopies++;
                var trial = state.copy();
                craft(trial, pattern, key, rest);
                // The first producer whose trial adds nothing to missingTotal wins, and later
                // producers are not tried.
                if (trial.missingTotal.equals(state.missingTotal)) {
                    state.adopt(trial);
                    return;
                }
                if (first == null) first = trial;
            }
            // No producer works: the first is kept with its missing.
            state.adopt(first);
        } finally {
            // Removed even when a trial throws, so cancellation leaves no key marked active.
            active.remove(key);
        }
    }

    /** Crafts enough of pattern to make rest of key, which it then takes out of the pool. */
    private void craft(State state, IPatternDetails pattern, AEKey key, BigInteger rest) {
        var made = ZERO;
        for (var output : pattern.getOutputs())
            if (output.what().equals(key)) made = made.add(PatternCompiler.outputAmount(pattern, output));
        if (made.signum() <= 0) {
            addMissing(state, key, rest);
            return;
        }
        // Example: rest 10 and made 4 give times 3; the pool gets 12 and keeps 2 once rest is
        // taken out.
        var times = ceilDiv(rest, made);
        // aggregate returns false without touching state when it cannot be used, and apply then
        // runs the whole amount.
        if (!orderAllocation || !aggregate(state, pattern, times)) apply(state, pattern, times);
        // The outputs are already in the pool, so taking rest out leaves only the surplus.
        subtract(state.pool, key, rest);
    }

    /** Node by node: every input for times crafts in slot order, then the outputs to the pool. */
    private void apply(State state, IPatternDetails pattern, BigInteger times) {
        tick(1);
        // One unit for the craft itself plus each slot's cost, all multiplied by times at the end.
        var cost = new VmByteCost(ONE, ONE);
        for (var slot : pattern.getInputs()) {
            // Inputs are requested before the outputs are pooled, so a pattern cannot feed its own
            // inputs from this batch.
            input(state, slot, times);
            cost = cost.add(slotBytes(slot));
        }
        state.crafts.merge(pattern, times, BigInteger::add);
        for (var output : pattern.getOutputs())
            add(state.pool, output.what(), PatternCompiler.outputAmount(pattern, output).multiply(times));
        state.bytes = state.bytes.add(cost.times(times));
    }

    private static VmByteCost slotBytes(IPatternDetails.IInput slot) {
        // Only the first possible input is measured, with its amount scaled by the slot
        // multiplier.
        var template = slot.getPossibleInputs()[0];
        var use = BigInteger.valueOf(template.amount()).multiply(PatternCompiler.inputMultiplier(slot));
        return new VmByteCost(use.multiply(EIGHT), BigInteger.valueOf(template.what().getType().getAmountPerByte()));
    }

    /**
     * Applies whole periods of a compiled unique chain at once and the rest node by node. Used
     * only when no intermediate is supplied or emittable and every leaf is a plain stock, emitter
     * or missing key, so the result is exactly the node-by-node one.
     */
    private boolean aggregate(State state, IPatternDetails pattern, BigInteger times) {
        // A key counts as supplied when the pool or the network still has some of it in this
        // State.
        Predicate<AEKey> supplied = key -> state.pool.getOrDefault(key, ZERO).signum() > 0
                || available(state, key).signum() > 0;
        var program = program(pattern, supplied);
        // Each early false comes before any change to state, drawn or shortKeys.
        if (program == null) return false;
        program = compiler.stocked(program, supplied);
        for (var key : program.intermediates)
            if (emitter.test(key) || active.contains(key)) return false;
        for (var key : program.leaves.keySet())
            if (!emitter.test(key) && !producers(key).isEmpty()) return false;
        // Example: times 10 and period 4 give blocks 8, and the remaining 2 go through apply;
        // times below the period gives 0, so craft falls back to apply.
        var blocks = times.divide(program.period).multiply(program.period);
        if (blocks.signum() == 0) return false;
        aggregatedBlocks++;
        // Charges the chain's node count as work, capped at Long.MAX_VALUE.
        tick(program.nodes.min(BigInteger.valueOf(Long.MAX_VALUE)).longValue());
        // Node by node would have read each intermediate's empty stock and found it short.
        for (var key : program.intermediates) drawn.putIfAbsent(key, ZERO);
        shortKeys.addAll(program.intermediates);
        for (var need : program.needs.entrySet())
            request(state, need.getKey(), need.getValue().scale(blocks), false);
        for (var craft : program.crafts.entrySet())
            state.crafts.merge(craft.getKey(), craft.getValue().scale(blocks), BigInteger::add);
        for (var output : program.outputs.entrySet())
            add(state.pool, output.getKey(), output.getValue().scale(blocks));
        state.bytes = state.bytes.add(program.bytes.times(blocks));
        var rest = times.subtract(blocks);
        if (rest.signum() > 0) apply(state, pattern, rest);
        return true;
    }

    /** The compiled chain of pattern, reusing a validated route when one is known. */
    private VmDemandProgram program(IPatternDetails pattern, Predicate<AEKey> supplied) {
        // A pattern already seen by this VM counts as a hit, whether or not a program comes back.
        PatternCompiler.countCompile(!compiled.add(pattern));
        var id = ids == null ? null : ids.get(pattern);
        var route = validatedRoutes == null || id == null ? null : validatedRoutes.routes.get(id);
        VmDemandProgram program = null;
        if (route != null) {
            // Loads producer lists for each route key that is not supplied now, then tries the
            // compiler's stored program; a null falls back to full expansion below.
            for (var key : route)
                if (!supplied.test(key)) producers(key);
            program = compiler.get(pattern);
            if (program != null) reusedRoutes++;
        }
        if (program == null) program = compiler.getExpanded(pattern, supplied);
        if (program != null && routes != null && id != null) {
            // Records intermediates then leaves, without duplicates, under the pattern's id for a
            // later run.
            var keys = new LinkedHashSet<AEKey>(program.intermediates);
            keys.addAll(program.leaves.keySet());
            routes.routes.put(id, List.copyOf(keys));
        }
        return program;
    }

    /** One input slot for times crafts. */
    private void input(State state, IPatternDetails.IInput slot, BigInteger times) {
        var templates = slot.getPossibleInputs();
        // One craft's amount is the first possible input's amount times the slot multiplier.
        var per = BigInteger.valueOf(templates[0].amount()).multiply(PatternCompiler.inputMultiplier(slot));
        var total = per.multiply(times);
        var detached = slot instanceof PatternCompiler.DetachedInput input ? input : null;
        var exact = detached == null ? null : detached.exactKey();
        // An exact input needs no candidate search; the whole total is requested as one key.
        if (exact != null) {
            request(state, exact, total, false);
            return;
        }
        var crafted = detached == null ? templates[0].what() : detached.craftedKey();
        var spent = new HashSet<AEKey>();
        var rest = total;
        // Each pass consumes a candidate and lowers rest, or crafts a remainder-producing batch
        // and loops, or crafts and returns.
        while (rest.signum() > 0) {
            tick(1);
            var candidate = candidate(state, slot, spent);
            if (candidate != null) {
                rest = consume(state, slot, candidate, rest, per, spent);
                continue;
            }
            var use = detached == null ? null : detached.finiteUse(crafted);
            if (use != null) {
                // Tools are crafted whole; the last one is worn in closed form below.
                var tools = ceilDiv(rest, use.uses());
                request(state, crafted, tools, false);
                wear(state, use, rest, tools);
                return;
            }
            var returned = returned(slot, crafted);
            // Only when the remainder differs from the crafted key and this slot would accept it
            // from the pool.
            if (returned != null && !returned.equals(crafted) && accepts(slot, returned, true)) {
                // A remainder this input takes again is used before crafting more.
                var batch = per.min(rest);
                request(state, crafted, batch, false);
                add(state.pool, returned, batch);
                rest = rest.subtract(batch);
                continue;
            }
            request(state, crafted, rest, false);
            // Each crafted unit leaves one remainder in the pool.
            if (returned != null) add(state.pool, returned, rest);
            return;
        }
    }

    private record Candidate(AEKey key, boolean pooled) {}

    /** The first accepted key with something left: the pool first, then the network. */
    private Candidate candidate(State state, IPatternDetails.IInput slot, Set<AEKey> spent) {
        var families = new LinkedHashSet<>();
        // Families come from every possible input's primary key, in slot order.
        for (var template : slot.getPossibleInputs()) families.add(template.what().getPrimaryKey());
        for (var entry : state.pool.entrySet()) {
            var key = entry.getKey();
            // Pooled keys are searched in pool insertion order and must also pass
            // mayConsumeOutput.
            if (entry.getValue().signum() > 0 && !spent.contains(key) && families.contains(key.getPrimaryKey())
                    && accepts(slot, key, true)) return new Candidate(key, true);
        }
        // A detached slot is prepared once, with the stock keys of its families, before the
        // network is first searched for it.
        if (slot instanceof PatternCompiler.DetachedInput detached && preparedInputs.add(slot)) {
            var keys = new ArrayList<AEKey>();
            for (var family : families) keys.addAll(stockFamilies.getOrDefault(family, List.of()));
            detached.prepareCandidates(keys);
        }
        for (var family : families) {
            for (var key : stockFamilies.getOrDefault(family, List.of())) {
                if (!spent.contains(key) && available(state, key).signum() > 0 && accepts(slot, key, false))
                    return new Candidate(key, false);
            }
        }
        return null;
    }

    private boolean accepts(IPatternDetails.IInput slot, AEKey key, boolean pooled) {
        var answers = accepted.computeIfAbsent(slot, ignored -> new HashMap<>());
        var answer = answers.get(key);
        // Counts a hit when isValid was already asked for this slot and key; only isValid is
        // memoized, and the pooled check runs each time.
        PatternCompiler.countFuzzy(answer != null);
        if (answer == null) {
            answer = slot.isValid(key, null);
            answers.put(key, answer);
        }
        return answer && (!pooled || !(slot instanceof PatternCompiler.DetachedInput detached)
                || detached.mayConsumeOutput(key));
    }

    private static AEKey returned(IPatternDetails.IInput slot, AEKey key) {
        if (slot instanceof PatternCompiler.DetachedInput detached && !detached.mayReturnItems()) return null;
        return slot.getRemainingKey(key);
    }

    /** Takes what the candidate can give toward rest and returns what is still needed. */
    private BigInteger consume(State state, IPatternDetails.IInput slot, Candidate candidate, BigInteger rest,
            BigInteger per, Set<AEKey> spent) {
        var key = candidate.key();
        // A pooled candidate offers its whole pool amount; a network candidate offers what stock
        // has left in this State.
        var available = candidate.pooled() ? state.pool.get(key) : available(state, key);
        var use = slot instanceof PatternCompiler.DetachedInput detached ? detached.finiteUse(key) : null;
        if (use != null) {
            // Example: rest 10 and 4 uses need 3 tools; with 2 available, both wear out,
            // skippedIterations grows by 6 and 2 uses remain.
            var tools = ceilDiv(rest, use.uses());
            var taken = available.min(tools);
            take(state, key, taken, candidate.pooled());
            if (taken.equals(tools)) {
                wear(state, use, rest, tools);
                return ZERO;
            }
            // Every tool taken was worn out.
            skippedIterations += saturated(taken.multiply(use.uses()).subtract(taken));
            return rest.subtract(taken.multiply(use.uses()));
        }
        var returned = returned(slot, key);
        if (key.equals(returned)) {
            // A tool that comes back whole serves every craft.
            spent.add(key);
            var needed = per.min(rest);
            var taken = available.min(needed);
            take(state, key, taken, candidate.pooled());
            // Taken items go back to the pool, so a tool taken from the network ends up in the
            // pool.
            add(state.pool, key, taken);
            // Example: per 1 and rest 5 with one available: taken 1 equals needed, so nothing more
            // is needed.
            return taken.equals(needed) ? ZERO : rest.subtract(taken);
        }
        var taken = available.min(rest);
        take(state, key, taken, candidate.pooled());
        if (returned != null) add(state.pool, returned, taken);
        return rest.subtract(taken);
    }

    /** tools tools give rest uses: all but the last wear out; what the last leaves goes to the pool. */
    private void wear(State state, PatternCompiler.FiniteUse use, BigInteger rest, BigInteger tools) {
        // rest lies between (tools − 1) × uses + 1 and tools × uses, so last is from 1 to uses.
        // Example: rest 10, uses 4 and tools 3 give last 2.
        var last = rest.subtract(tools.subtract(ONE).multiply(use.uses()));
        var left = use.after(last);
        if (left != null) add(state.pool, left, ONE);
        // Example continued: skippedIterations grows by 10 − 3 = 7.
        skippedIterations += saturated(rest.subtract(tools));
    }

    private void take(State state, AEKey key, BigInteger amount, boolean pooled) {
        if (pooled) subtract(state.pool, key, amount); else takeStock(state, key, amount);
    }

    private BigInteger available(State state, AEKey key) {
        // Floored at zero.
        return stock.getOrDefault(key, ZERO).subtract(state.taken.getOrDefault(key, ZERO)).max(ZERO);
    }

    private BigInteger takePool(State state, AEKey key, BigInteger amount) {
        var have = state.pool.getOrDefault(key, ZERO);
        if (have.signum() <= 0) return amount;
        var taken = have.min(amount);
        subtract(state.pool, key, taken);
        return amount.subtract(taken);
    }

    /** Takes from the network and records what the stock guard needs; returns the rest. */
    private BigInteger takeStock(State state, AEKey key, BigInteger amount) {
        var available = available(state, key);
        var taken = available.min(amount);
        // Records the cumulative draw after this call even when nothing is taken, so a key read
        // while empty still appears in drawn as zero.
        drawn.merge(key, state.taken.getOrDefault(key, ZERO).add(taken), BigInteger::max);
        if (taken.signum() > 0) {
            state.taken.merge(key, taken, BigInteger::add);
            add(state.used, key, taken);
        }
        return amount.subtract(taken);
    }

    private VmStockGuard guard() {
        var fixed = new HashMap<AEKey, BigInteger>();
        var least = new HashMap<AEKey, BigInteger>();
        drawn.forEach((key, amount) -> {
            // A key that came up short is pinned to its whole stock amount; any other key gets the
            // largest amount drawn.
            if (shortKeys.contains(key)) fixed.put(key, stock.getOrDefault(key, ZERO));
            else least.put(key, amount);
        });
        return new VmStockGuard(least, fixed);
    }

    private static void addMissing(State state, AEKey key, BigInteger amount) {
        add(state.missing, key, amount);
        state.missingTotal = state.missingTotal.add(amount);
    }

    private static void add(Map<AEKey, BigInteger> target, AEKey key, BigInteger amount) {
        if (amount.signum() != 0) target.merge(key, amount, BigInteger::add);
    }

    private static void subtract(Map<AEKey, BigInteger> target, AEKey key, BigInteger amount) {
        var left = target.getOrDefault(key, ZERO).subtract(amount);
        // An entry that reaches exactly zero is removed; a negative result is kept.
        if (left.signum() == 0) target.remove(key); else target.put(key, left);
    }

    private static VmCraftingPlan.Counter counter(Map<AEKey, BigInteger> amounts) {
        var copy = new LinkedHashMap<AEKey, BigInteger>();
        amounts.forEach((key, amount) -> {
            // Zero amounts are left out of the reported counter.
            if (amount.signum() != 0) copy.put(key, amount);
        });
        return new VmCraftingPlan.Counter(Collections.unmodifiableMap(copy));
    }

    private static BigInteger ceilDiv(BigInteger amount, BigInteger unit) {
        // Example: 10 by 4 gives 3, and 8 by 4 gives 2.
        var division = amount.divideAndRemainder(unit);
        return division[1].signum() > 0 ? division[0].add(ONE) : division[0];
    }

    private static long saturated(BigInteger value) {
        // Values of 64 bits or more become Long.MAX_VALUE.
        return value.bitLength() < Long.SIZE ? value.longValue() : Long.MAX_VALUE;
    }
}
