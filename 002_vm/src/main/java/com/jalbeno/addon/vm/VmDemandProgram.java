/*
 * Compiles a crafting pattern, together with the single producer of each of its inputs, into one
 * flat program of exact per-craft fractions: crafts run per root craft, leaf items needed, and net
 * outputs. The Compiler caches programs by pattern identity and uses the size of its
 * known-producer map as a generation stamp, so adding producers makes earlier results stale and
 * earlier failures retryable. Each input slot either ends in a Leaf or links a child program,
 * whose totals are scaled by use over the child's output and merged into the parent. Unsupported
 * shapes yield null, and an interrupted thread gets a CancellationException.
 */
package com.jalbeno.addon.vm;

import appeng.api.crafting.IPatternDetails;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.GenericStack;

import com.jalbeno.addon.compiler.PatternCompiler;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * Converts an explicit directed pattern graph into aggregate demand ratios.
 */
final class VmDemandProgram {
    private static final BigInteger ZERO = BigInteger.ZERO;
    private static final BigInteger ONE = BigInteger.ONE;

    /**
     * Crafts of each pattern per single root craft; the root itself maps to 1.
     */
    final Map<IPatternDetails, Ratio> crafts = new LinkedHashMap<>();
    final Map<AEKey, Ratio> needs = new LinkedHashMap<>();
    /**
     * Net amount made per root craft; an intermediate's scaled production is cancelled by its
     * consumption, and zero entries are dropped at the end of compile.
     */
    final Map<AEKey, Ratio> outputs = new LinkedHashMap<>();
    /**
     * Leaf keys from this pattern and all descendants; a key must map to an identical Leaf
     * everywhere or compilation fails.
     */
    final Map<AEKey, Leaf> leaves = new LinkedHashMap<>();
    final Set<AEKey> intermediates = new LinkedHashSet<>();
    final Set<AEKey> dependencies = new HashSet<>();
    final IPatternDetails pattern;
    /**
     * The known.size() value when compiled or last confirmed current; get compares it to decide
     * whether the cache is stale.
     */
    int generation;
    /**
     * One entry per input slot in slot order, null where that slot is a leaf.
     */
    final List<VmDemandProgram> children = new ArrayList<>();
    private final Set<AEKey> inputs = new HashSet<>();
    private final Set<AEKey> secondary = new HashSet<>();

    /**
     * Count of input slots across the whole tree; a child's count is added once for each slot that
     * uses it.
     */
    BigInteger nodes = ZERO;
    /**
     * Smallest number of root crafts for which every scaled child amount is whole; starts at 1 and
     * grows through lcm in compile.
     */
    BigInteger period = ONE;
    VmByteCost bytes = VmByteCost.ZERO;

    VmDemandProgram(IPatternDetails pattern, int generation) {
        this.pattern = pattern;
        this.generation = generation;
    }

    /**
     * Unit is the candidate amount before the input multiplier; stockOnly marks a non-emittable
     * key with no producer entry, or a key forced to a stock boundary.
     */
    record Leaf(BigInteger unit, boolean emit, boolean stockOnly) {}

    static final class Compiler {
        /**
         * Shared with any stocked sub-compiler; its size is the generation stamp, so expandUnique
         * growing it through the resolver invalidates cached programs.
         */
        private final Map<AEKey, List<IPatternDetails>> known;
        private final Function<AEKey, List<IPatternDetails>> resolver;
        private final Map<IPatternDetails, VmDemandProgram> programs = new IdentityHashMap<>();
        /**
         * Failed patterns with the generation they failed at; a retry happens only after known
         * changes size.
         */
        private final Map<IPatternDetails, Integer> unavailable = new IdentityHashMap<>();
        /**
         * Patterns on the current compile stack; re-entering one means a cycle, and get returns
         * null.
         */
        private final Set<IPatternDetails> visiting = Collections.newSetFromMap(new IdentityHashMap<>());
        private final Runnable control;
        private Set<AEKey> stockBoundaries = Set.of();
        private final Map<IPatternDetails, Map<Set<AEKey>, StockedProgram>> stockedPrograms = new IdentityHashMap<>();
        private record StockedProgram(VmDemandProgram program, int generation) {}


        Compiler(Map<AEKey, List<IPatternDetails>> known) { this(known, null, () -> {}); }
        Compiler(Map<AEKey, List<IPatternDetails>> known, Runnable control) { this(known, null, control); }
        Compiler(Map<AEKey, List<IPatternDetails>> known, Function<AEKey, List<IPatternDetails>> resolver, Runnable control) {
            this.known = known;
            this.resolver = resolver;
            this.control = control;
        }

        /**
         * Runs before each slot so long compilations stop on interrupt, then runs the caller's
         * control hook, which may also throw.
         */
        private void checkpoint() {
            VmDemandProgram.checkpoint();
            control.run();
        }
        /** Returns a cached compilation where currently-supplied intermediates are treated as leaves. */
        VmDemandProgram stocked(VmDemandProgram original, Predicate<AEKey> supplied) {
            var boundaries = new HashSet<AEKey>();
            for (var key : original.intermediates)
                if (supplied.test(key)) boundaries.add(key);
            if (boundaries.isEmpty()) return original;
            // Access order makes the first iterated key the least recently used one, which the
            // eviction below drops once there are more than 32 variants.
            var variants = stockedPrograms.computeIfAbsent(original.pattern,
                    ignored -> new LinkedHashMap<>(16, 0.75f, true));
            var cached = variants.get(boundaries);
            // A fresh Compiler without a resolver turns the boundary keys into leaves without
            // touching this compiler's caches; the variant is stamped with known.size() and
            // rebuilt when that changes.
            if (cached == null || cached.generation != known.size()) {
                var compiler = new Compiler(known, control);
                compiler.stockBoundaries = Set.copyOf(boundaries);
                var compiled = compiler.get(original.pattern);
                cached = new StockedProgram(compiled, known.size());
                variants.put(compiler.stockBoundaries, cached);
                if (variants.size() > 32) variants.remove(variants.keySet().iterator().next());
            }
            return cached.program;
        }

        /** Resolves producers on demand and compiles only if every chain has a unique single-output producer. */
        VmDemandProgram getExpanded(IPatternDetails pattern, Predicate<AEKey> stocked) {
            if (resolver == null) return get(pattern);
            var path = Collections.newSetFromMap(new IdentityHashMap<IPatternDetails, Boolean>());
            var complete = Collections.newSetFromMap(new IdentityHashMap<IPatternDetails, Boolean>());
            // The walk only fills known; the compile itself is still done by get, which sees the
            // larger generation.
            return expandUnique(pattern, stocked, path, complete) ? get(pattern) : null;
        }

        private boolean expandUnique(IPatternDetails pattern, Predicate<AEKey> stocked,
                Set<IPatternDetails> path, Set<IPatternDetails> complete) {
            checkpoint();
            if (complete.contains(pattern)) return true;
            // Only single-output patterns are accepted, and a pattern already on the path means a
            // cycle, so both fail.
            if (pattern.getOutputs().length != 1 || !path.add(pattern)) return false;
            try {
                for (var slot : pattern.getInputs()) {
                    checkpoint();
                    if (!(slot instanceof PatternCompiler.DetachedInput exact)) return false;
                    var candidates = slot.getPossibleInputs();
                    if (candidates.length != 1 || !exact.isCandidatePrepared(candidates[0].what())) return false;
                    var key = exact.exactKey();
                    if (key == null || !key.equals(candidates[0].what()) || !key.equals(exact.craftedKey())) return false;
                    // Emittable or stocked keys need no producer; otherwise the resolver is asked
                    // once and its list stored in known, and an empty list leaves the slot as a
                    // leaf.
                    if (exact.emittable() || stocked.test(key)) continue;
                    var choices = known.computeIfAbsent(key, resolver);
                    if (choices.size() > 1) return false;
                    if (choices.size() == 1) {
                        var producer = choices.get(0);
                        if (!producer.getPrimaryOutput().what().equals(key)
                                || !expandUnique(producer, stocked, path, complete)) return false;
                    }
                }
                complete.add(pattern);
                return true;
            } finally {
                path.remove(pattern);
            }
        }

        /**
         * Returns the cached program while still valid, otherwise compiles with cycle detection
         * and caches either the result or the failure under the current generation.
         */
        VmDemandProgram get(IPatternDetails pattern) {
            checkpoint();
            var current = programs.get(pattern);
            if (current != null) {
                // Stock-only leaves are the only ones this check treats as able to gain a
                // producer, so a program without them is reused whatever its generation.
                if (current.generation == known.size()
                        || current.leaves.values().stream().noneMatch(Leaf::stockOnly)) return current;
                if (!unresolvedLeafResolved(current)) {
                    // No stock-only leaf has gained a producer, so the cached graph is still current.
                    refreshGeneration(current, known.size());
                    return current;
                }
            }
            // A failure recorded at the current generation is not retried, and a pattern already
            // being compiled higher on the stack is refused.
            if (Objects.equals(unavailable.get(pattern), known.size()) || !visiting.add(pattern)) return null;
            VmDemandProgram compiled;
            try { compiled = compile(pattern); } finally { visiting.remove(pattern); }
            if (compiled == null) unavailable.put(pattern, known.size());
            else programs.put(pattern, compiled);
            return compiled;
        }

        /**
         * True when any stock-only leaf key now has an entry in known, so a recompile could turn
         * it into a child.
         */
        private boolean unresolvedLeafResolved(VmDemandProgram program) {
            for (var leaf : program.leaves.entrySet()) {
                if (leaf.getValue().stockOnly() && known.containsKey(leaf.getKey())) return true;
            }
            return false;
        }

        /**
         * Stops at any node already stamped, which also avoids revisiting shared children.
         */
        private void refreshGeneration(VmDemandProgram program, int generation) {
            if (program.generation == generation) return;
            program.generation = generation;
            for (var child : program.children)
                if (child != null) refreshGeneration(child, generation);
        }

        /**
         * Rejects, with null, any slot that is not a single-candidate DetachedInput whose three
         * keys agree, then either records a leaf or merges a compiled child scaled to the slot's
         * use.
         */
        private VmDemandProgram compile(IPatternDetails root) {
            var program = new VmDemandProgram(root, known.size());
            program.crafts.put(root, Ratio.of(ONE));
            program.bytes = new VmByteCost(ONE, ONE);
            var primary = root.getPrimaryOutput().what();
            for (var output : root.getOutputs()) {
                merge(program.outputs, output.what(), Ratio.of(PatternCompiler.outputAmount(root, output)));
                program.dependencies.add(output.what());
                if (!output.what().equals(primary)) program.secondary.add(output.what());
            }
            for (var slot : root.getInputs()) {
                checkpoint();
                if (!(slot instanceof PatternCompiler.DetachedInput exact)) return null;
                var candidates = slot.getPossibleInputs();
                if (candidates.length != 1 || !exact.isCandidatePrepared(candidates[0].what())) return null;
                var key = exact.exactKey();
                if (key == null || !key.equals(candidates[0].what()) || !key.equals(exact.craftedKey())) return null;
                // Example: candidate amount 2 with input multiplier 3 gives unit 2 and use 6 per
                // root craft.
                var unit = BigInteger.valueOf(candidates[0].amount());
                var use = unit.multiply(PatternCompiler.inputMultiplier(slot));
                program.nodes = program.nodes.add(ONE);
                program.inputs.add(key);
                program.dependencies.add(key);
                // Each slot adds use times 8 over the key type's amount per byte; children add
                // their cost scaled below.
                program.bytes = program.bytes.add(new VmByteCost(use.multiply(BigInteger.valueOf(8L)),
                        BigInteger.valueOf(key.getType().getAmountPerByte())));
                var choices = known.get(key);
                // A key is a leaf when emittable, a stock boundary, or without producers; a
                // present but empty list gives a plain, not stock-only, leaf.
                if (exact.emittable() || stockBoundaries.contains(key) || choices == null || choices.isEmpty()) {
                    var leaf = new Leaf(unit, exact.emittable(), !exact.emittable()
                            && (choices == null || stockBoundaries.contains(key)));
                    var existing = program.leaves.putIfAbsent(key, leaf);
                    if (existing != null && !existing.equals(leaf)) return null;
                    merge(program.needs, key, Ratio.of(use));
                    // Keeps children aligned with input slots.
                    program.children.add(null);
                    continue;
                }
                if (choices.size() != 1) {
                    // Only a single known producer per intermediate is compiled.
                    return null;
                }
                var producer = choices.get(0);
                // The child is built through get, so it is cached and checked for cycles.
                if (!producer.getPrimaryOutput().what().equals(key)) return null;
                var child = get(producer);
                if (child == null) return null;
                program.children.add(child);
                var childOutput = ZERO;
                for (var output : producer.getOutputs()) {
                    if (output.what().equals(key))
                        childOutput = childOutput.add(PatternCompiler.outputAmount(producer, output));
                }
                // Example: use 3 and a child making 2 of the key per craft gives multiplier 3/2
                // child crafts per root craft.
                if (childOutput.signum() <= 0) return null;
                var multiplier = new Ratio(use, childOutput);
                program.nodes = program.nodes.add(child.nodes);
                program.intermediates.add(key);
                program.intermediates.addAll(child.intermediates);
                program.dependencies.addAll(child.dependencies);
                program.inputs.addAll(child.inputs);
                program.secondary.addAll(child.secondary);
                for (var leaf : child.leaves.entrySet()) {
                    var existing = program.leaves.putIfAbsent(leaf.getKey(), leaf.getValue());
                    if (existing != null && !existing.equals(leaf.getValue())) return null;
                }
                combine(program.crafts, child.crafts, multiplier);
                combine(program.needs, child.needs, multiplier);
                combine(program.outputs, child.outputs, multiplier);
                // With multiplier 3/2 the child's scaled output is 2 times 3/2, or 3, so
                // subtracting use 3 nets the key to zero.
                merge(program.outputs, key, Ratio.of(use.negate()));
                program.bytes = program.bytes.add(new VmByteCost(
                        child.bytes.numerator().multiply(multiplier.numerator()),
                        child.bytes.denominator().multiply(multiplier.denominator())));
                // For multiplier n/d and child period p, k root crafts run k·n/d child crafts, a
                // multiple of p only when k is a multiple of d·p/gcd(n, d·p); for 3/2 and p 1 that
                // is 2.
                program.period = lcm(program.period, multiplier.denominator().multiply(child.period)
                        .divide(multiplier.numerator().gcd(
                                multiplier.denominator().multiply(child.period))));
            }
            // Uses inputs and secondary outputs gathered from every child.
            if (!Collections.disjoint(program.inputs, program.secondary) || program.inputs.contains(primary)
                    || program.secondary.contains(primary)) {
                // Inputs, secondary outputs and the primary output must not overlap.
                return null;
            }
            program.outputs.entrySet().removeIf(entry -> entry.getValue().numerator().signum() == 0);
            // A negative net output means the tree consumes more of a key than it makes.
            if (program.outputs.values().stream().anyMatch(value -> value.numerator().signum() < 0)) return null;
            return program;
        }

    }

    private static <K> void combine(Map<K, Ratio> target, Map<K, Ratio> source, Ratio factor) {
        source.forEach((key, value) -> merge(target, key, value.multiply(factor)));
    }

    private static <K> void merge(Map<K, Ratio> target, K key, Ratio value) { target.merge(key, value, Ratio::add); }

    /**
     * Divides before multiplying to keep the product small; 4 and 6 give 4/2·6 = 12.
     */
    private static BigInteger lcm(BigInteger a, BigInteger b) { return a.divide(a.gcd(b)).multiply(b); }

    /**
     * Reads the interrupt flag without clearing it, so the caller still sees it.
     */
    private static void checkpoint() {
        if (Thread.currentThread().isInterrupted())
            throw new CancellationException("VM demand compilation cancelled");
    }


    /**
     * Kept in lowest terms with a positive denominator, so equal values are equal records.
     */
    record Ratio(BigInteger numerator, BigInteger denominator) {
        /**
         * Zero reduces to 0/1 because gcd(0, d) is d; a zero or negative denominator is rejected.
         */
        Ratio {
            if (denominator.signum() <= 0) throw new IllegalArgumentException("nonpositive demand denominator");
            var gcd = numerator.gcd(denominator);
            numerator = numerator.divide(gcd);
            denominator = denominator.divide(gcd);
        }

        static Ratio of(BigInteger value) { return new Ratio(value, ONE); }
        Ratio add(Ratio other) {
            return new Ratio(numerator.multiply(other.denominator).add(other.numerator.multiply(denominator)),
                    denominator.multiply(other.denominator));
        }
        Ratio multiply(Ratio other) {
            return new Ratio(numerator.multiply(other.numerator), denominator.multiply(other.denominator));
        }
        /**
         * Example: 3/2 scaled by 4 gives 6, while scaled by 3 throws because 9 is not divisible by
         * 2.
         */
        BigInteger scale(BigInteger times) {
            var product = numerator.multiply(times);
            var result = product.divideAndRemainder(denominator);
            if (result[1].signum() != 0) throw new IllegalStateException("non-integral aggregated demand");
            return result[0];
        }
    }
}
