/*
 * Replays a frozen crafting snapshot through two planners and checks that the snapshot and its
 * results stay within fixed numeric bounds. vm runs CraftingVM, and ae2 runs AE2's
 * CraftingCalculation through reflection, using proxy grid objects that answer only from the
 * snapshot. Both return a Timed plan whose pattern counts are keyed by Pattern id, so the two
 * results can be compared. checkpoint is called from the Input and Pattern accessors, the proxies
 * and the VM, so thread interruption or a deadline set through deadline aborts a replay.
 * checkFinite throws, and checkLongInputs and checkLongResult return a reason string, when size,
 * width or work limits are exceeded.
 */
package com.jalbeno.addon.nativeengine;

import appeng.api.crafting.IPatternDetails;
import appeng.api.networking.IGrid;
import appeng.api.networking.IGridNode;
import appeng.api.networking.crafting.CalculationStrategy;
import appeng.api.networking.crafting.ICraftingPlan;
import appeng.api.networking.crafting.ICraftingService;
import appeng.api.networking.crafting.ICraftingSimulationRequester;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.GenericStack;
import appeng.api.stacks.KeyCounter;
import appeng.crafting.CraftingCalculation;

import com.jalbeno.addon.compiler.PatternCompiler;
import com.jalbeno.addon.vm.CraftingVM;
import com.jalbeno.addon.vm.VmCraftingPlan;
import com.jalbeno.addon.vm.VmSimulationState;

import it.unimi.dsi.fastutil.objects.Object2LongMap;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CancellationException;

import net.minecraft.world.level.Level;

final class NativeVmReplay {
    /**
     * Values above Long.MAX_VALUE cannot be passed to AE2's long-based API, so the checks below
     * compare against it.
     */
    private static final BigInteger LONG_MAX = BigInteger.valueOf(Long.MAX_VALUE);
    private static final BigInteger MAX_WORK = BigInteger.valueOf(100_000L);
    private record Deadline(long started, long duration) {}
    /**
     * Per-thread deadline read by checkpoint; when none is set, replays have no time limit.
     */
    private static final ThreadLocal<Deadline> DEADLINE = new ThreadLocal<>();
    static final class ReplayTimeout extends RuntimeException {}
    interface Scope extends AutoCloseable { @Override void close(); }
    /**
     * Returns a scope that restores the previous deadline on close, so nested deadline scopes in
     * try-with-resources unwind in order.
     */
    static Scope deadline(long nanos) {
        Deadline previous = DEADLINE.get();
        DEADLINE.set(new Deadline(System.nanoTime(), nanos));
        return () -> { if (previous == null) DEADLINE.remove(); else DEADLINE.set(previous); };
    }
    private NativeVmReplay() {}

    static final class Input implements PatternCompiler.DetachedInput {
        /**
         * amount and multiplier are also read by the bound checks, which multiply them together.
         */
        final AEKey key; final long amount, multiplier; final boolean emitted;
        private final GenericStack[] templates;
        Input(AEKey key, long amount, long multiplier, boolean emitted) {
            this.key = key; this.amount = amount; this.multiplier = multiplier; this.emitted = emitted;
            this.templates = new GenericStack[] { new GenericStack(key, amount) };
        }
        public GenericStack[] getPossibleInputs() { return templates; }
        public long getMultiplier() { return multiplier; }
        public AEKey craftedKey() { return key; }
        public AEKey exactKey() { return key; }
        public boolean emittable() { return emitted; }
        public boolean isCandidatePrepared(AEKey candidate) { return true; }
        /**
         * Only the exact key is accepted and no remaining key is produced; both calls first pass
         * through checkpoint.
         */
        public boolean isValid(AEKey candidate, Level ignored) { checkpoint(); return key.equals(candidate); }
        public AEKey getRemainingKey(AEKey ignored) { checkpoint(); return null; }
    }

    static final class Pattern implements PatternCompiler.DetachedPattern {
        final String id; final AEItemKey definition; final List<Input> inputs; final List<GenericStack> outputs;
        private final IPatternDetails.IInput[] inputArray; private final GenericStack[] outputArray;
        Pattern(String id, AEItemKey definition, List<Input> inputs, List<GenericStack> outputs) {
            // The lists are copied, and the arrays that the getters return are built once from
            // those copies.
            this.id = id; this.definition = definition; this.inputs = List.copyOf(inputs); this.outputs = List.copyOf(outputs);
            this.inputArray = this.inputs.toArray(IPatternDetails.IInput[]::new);
            this.outputArray = this.outputs.toArray(GenericStack[]::new);
        }
        public AEItemKey getDefinition() { return definition; }
        public IPatternDetails.IInput[] getInputs() { checkpoint(); return inputArray; }
        public GenericStack[] getOutputs() { checkpoint(); return outputArray; }
    }

    record Timed(NativeVmBenchmark.Plan plan, long nanos, long work) {}

    static Timed vm(NativeVmBenchmark.Snapshot snapshot) {
        try (PatternCompiler.Scope scope = PatternCompiler.openScope()) {
            long start = System.nanoTime();
            // Resolves a key to its first listed producer, or null when there is none;
            // setAllPatternsResolver below exposes every producer.
            CraftingVM vm = new CraftingVM(snapshot, key -> {
                List<Pattern> choices = snapshot.producers.getOrDefault(key, List.of());
                return choices.isEmpty() ? null : choices.get(0);
            });
            vm.setAllPatternsResolver(key -> List.copyOf(snapshot.producers.getOrDefault(key, List.of())));
            vm.setOrderAllocation(true);
            vm.setEmitterResolver(snapshot.emitters::contains);
            vm.setCheckpoint(NativeVmReplay::checkpoint);
            VmCraftingPlan plan = vm.execute(PatternCompiler.compileRequest(snapshot.root, snapshot.requested),
                    new VmSimulationState(snapshot.stock, true), snapshot.craftLess);
            long elapsed = System.nanoTime() - start;
            LinkedHashMap<String, BigInteger> patterns = new LinkedHashMap<>();
            // Pattern objects are replaced by their ids, matching the keying used in ae2.
            plan.patternTimes().forEach((pattern, count) -> patterns.put(((Pattern) pattern).id, count));
            return new Timed(new NativeVmBenchmark.Plan(plan.finalOutput().amount(), plan.bytes(),
                    plan.simulation(), plan.usedItems().quantities(), plan.missingItems().quantities(),
                    plan.emittedItems().quantities(), patterns), elapsed, vm.work());
        }
    }

    @SuppressWarnings("unchecked")
    static Timed ae2(NativeVmBenchmark.Snapshot snapshot) throws Exception {
        // Each proxy answers only the callbacks in its switch and throws IllegalStateException for
        // any other, so the calculation sees only the snapshot's producers and emitters.
        ICraftingService service = proxy(ICraftingService.class, (method, args) -> {
            return switch (method) {
                case "getCraftingFor" -> snapshot.producers.getOrDefault(args[0], List.of());
                case "canEmitFor" -> snapshot.emitters.contains(args[0]);
                case "getFuzzyCraftable" -> null;
                default -> throw new IllegalStateException("Forbidden replay service callback: " + method);
            };
        });
        IGrid grid = proxy(IGrid.class, (method, args) -> {
            return switch (method) {
                case "getCraftingService" -> service;
                case "getStorageService" -> null;
                default -> throw new IllegalStateException("Forbidden replay grid callback: " + method);
            };
        });
        IGridNode node = proxy(IGridNode.class, (method, args) -> {
            if (method.equals("getGrid")) return grid;
            throw new IllegalStateException("Forbidden replay node callback: " + method);
        });
        ICraftingSimulationRequester requester = proxy(ICraftingSimulationRequester.class, (method, args) -> {
            return switch (method) {
                case "getGridNode" -> node;
                case "getActionSource" -> null;
                default -> throw new IllegalStateException("Forbidden replay requester callback: " + method);
            };
        });

        // Reflection handles are resolved before timing starts, and a missing field or method
        // throws here.
        var fields = new OracleAccess();
        try (PatternCompiler.Scope scope = PatternCompiler.openScope()) {
            long start = System.nanoTime();
            // The request must fit in a long, or longValueExact throws ArithmeticException;
            // checkLongInputs reports such requests.
            CraftingCalculation job = new CraftingCalculation(null, grid, requester,
                    new GenericStack(snapshot.root, snapshot.requested.longValueExact()),
                    snapshot.craftLess ? CalculationStrategy.CRAFT_LESS
                            : CalculationStrategy.REPORT_MISSING_ITEMS);
            // Sets the private running and time fields on the job, then loads the snapshot stock
            // into its network inventory, before computePlan is invoked.
            fields.running.setBoolean(job, true);
            fields.time.setInt(job, Integer.MAX_VALUE);
            Object network = fields.network.get(job);
            KeyCounter inventory = (KeyCounter) fields.list.get(network);
            snapshot.stock.forEach((key, amount) -> inventory.set(key, amount.longValueExact()));
            ICraftingPlan plan;
            try {
                plan = (ICraftingPlan) fields.compute.invoke(job);
            } catch (InvocationTargetException wrapped) {
                if (wrapped.getCause() instanceof InterruptedException)
                    throw new CancellationException("AE2 interrupted");
                if (wrapped.getCause() instanceof Exception failure) throw failure;
                if (wrapped.getCause() instanceof Error error) throw error;
                throw wrapped;
            }
            long elapsed = System.nanoTime() - start;
            LinkedHashMap<String, BigInteger> patterns = new LinkedHashMap<>();
            // Negative counts fail require before the long values are widened to BigInteger.
            plan.patternTimes().forEach((pattern, count) -> {
                NativeVmBenchmark.require(count >= 0, "AE2 negative pattern count");
                patterns.put(((Pattern) pattern).id, BigInteger.valueOf(count));
            });
            NativeVmBenchmark.require(plan.bytes() >= 0 && plan.finalOutput().amount() >= 0,
                    "AE2 negative scalar result");
            return new Timed(new NativeVmBenchmark.Plan(BigInteger.valueOf(plan.finalOutput().amount()),
                    BigInteger.valueOf(plan.bytes()), plan.simulation(), counts(plan.usedItems()),
                    counts(plan.missingItems()), counts(plan.emittedItems()), patterns), elapsed, -1);
        }
    }

    private static final class OracleAccess {
        final Field running = field(CraftingCalculation.class, "running");
        final Field time = field(CraftingCalculation.class, "time");
        final Field network = field(CraftingCalculation.class, "networkInv");
        /**
         * The list field is looked up on the declared type of networkInv, not on
         * CraftingCalculation.
         */
        final Field list = field(network.getType(), "list");
        final Method compute;

        OracleAccess() throws ReflectiveOperationException {
            this.compute = CraftingCalculation.class.getDeclaredMethod("computePlan");
            compute.setAccessible(true);
        }
    }

    private static Field field(Class<?> owner, String name) {
        try {
            Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            return field;
        } catch (ReflectiveOperationException failure) {
            // A missing field becomes an IllegalStateException naming it, which OracleAccess's
            // field initializers can throw.
            throw new IllegalStateException("AE2 oracle unavailable: " + name, failure);
        }
    }

    private interface Handler { Object invoke(String methodName, Object[] arguments); }

    private static Map<AEKey, BigInteger> counts(KeyCounter counter) {
        LinkedHashMap<AEKey, BigInteger> result = new LinkedHashMap<>();
        // Negative amounts fail require, and zero entries are skipped, so the map holds only
        // positive amounts.
        for (Object2LongMap.Entry<AEKey> entry : counter) {
            NativeVmBenchmark.require(entry.getLongValue() >= 0, "AE2 negative inventory result");
            if (entry.getLongValue() > 0) result.put(entry.getKey(), BigInteger.valueOf(entry.getLongValue()));
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, Handler handler) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type },
                (proxy, method, args) -> {
                    // Every proxy call, including hashCode, equals and toString, first checks for
                    // interruption and for the deadline.
                    checkpoint();
                    return switch (method.getName()) {
                        // Object methods use identity, so the proxies work in hash maps and sets
                        // without reaching the handler.
                        case "hashCode" -> System.identityHashCode(proxy);
                        case "equals" -> proxy == args[0];
                        case "toString" -> "FrozenReplay" + type.getSimpleName();
                        default -> handler.invoke(method.getName(), args);
                    };
                });
    }

    static void checkpoint() {
        if (Thread.currentThread().isInterrupted())
            throw new CancellationException("Manual replay interrupted");
        Deadline deadline = DEADLINE.get();
        // Compares elapsed time by subtraction, which stays correct if nanoTime wraps.
        if (deadline != null && System.nanoTime() - deadline.started() >= deadline.duration())
            throw new ReplayTimeout();
    }

    static void checkFinite(NativeVmBenchmark.Snapshot snapshot) {
        treeSize(snapshot.root, snapshot, new HashMap<>(), new HashSet<>(), 0);
    }

    private static long treeSize(AEKey key, NativeVmBenchmark.Snapshot snapshot,
                                 Map<AEKey, Long> sizes, Set<AEKey> path, int depth) {
        // Fails past 128 levels, or when a key reappears on its own path, which also bounds the
        // recursion.
        NativeVmBenchmark.require(depth < 128, "BASELINE_DEPTH_LIMIT: 128");
        NativeVmBenchmark.require(!path.contains(key), "CYCLIC_BASELINE: recursive producer graph");
        // Sizes are memoized, but a shared subtree is still added once per reference, so the total
        // is that of the fully expanded tree. For example, a root whose one pattern takes the same
        // leaf twice has size 1 + 1 + 1 = 3.
        Long known = sizes.get(key);
        if (known != null) return known;
        path.add(key);
        long size = 1;
        for (Pattern pattern : snapshot.producers.getOrDefault(key, List.of())) {
            for (Input input : pattern.inputs) {
                size += treeSize(input.key, snapshot, sizes, path, depth + 1);
                // Checked after each input, so an oversized tree stops early.
                NativeVmBenchmark.require(size <= 100_000, "BASELINE_TREE_LIMIT: expanded tree exceeds 100000");
            }
        }
        // Reached only on success; a failed require throws out of the whole check.
        path.remove(key);
        sizes.put(key, size);
        return size;
    }

    /** Proves the frozen baselines use a signed-long domain rather than native saturation. */
    static String checkLongInputs(NativeVmBenchmark.Snapshot snapshot) {
        // The first failing check decides the reason, and an empty string from checkAllBranches
        // means every check passed.
        if (snapshot.requested.compareTo(LONG_MAX) > 0)
            return "WIDE_BASELINE_REQUEST: AE2 requires signed long, never clamped";
        if (snapshot.stock.values().stream().anyMatch(value -> value.compareTo(LONG_MAX) > 0))
            return "WIDE_BASELINE_STOCK: AE2 requires signed long, never clamped";
        for (List<Pattern> patterns : snapshot.producers.values())
            for (Pattern pattern : patterns)
                for (Input input : pattern.inputs)
                    if (BigInteger.valueOf(input.amount).multiply(BigInteger.valueOf(input.multiplier))
                            .compareTo(LONG_MAX) > 0)
                        return "WIDE_BASELINE_COEFFICIENT: input amount times multiplier exceeds long";
        return checkAllBranches(snapshot);
    }

    /** Conservative bound on demands and supplies when every producer branch is expanded. */
    private static String checkAllBranches(NativeVmBenchmark.Snapshot snapshot) {
        ArrayList<AEKey> order = new ArrayList<>();
        // visit lists inputs before the keys that use them. When the graph has no cycles,
        // reversing that order puts every consumer first, so a key's demand is complete before the
        // key is expanded.
        visit(snapshot.root, snapshot, new HashSet<>(), order);
        Collections.reverse(order);
        LinkedHashMap<AEKey, BigInteger> demands = new LinkedHashMap<>();
        demands.put(snapshot.root, snapshot.requested);
        LinkedHashMap<AEKey, BigInteger> supplies = new LinkedHashMap<>(snapshot.stock);
        // 2^50 is 1,125,899,906,842,624, below 2^53, up to which a double holds every integer
        // exactly.
        BigInteger limit = BigInteger.ONE.shiftLeft(50);
        for (AEKey key : order) {
            checkpoint();
            BigInteger demand = demands.getOrDefault(key, BigInteger.ZERO);
            if (demand.compareTo(limit) > 0)
                return "WIDE_BASELINE_INTERMEDIATE: all-branch safety bound exceeded";
            // Every producer of a key is charged the whole demand rather than one chosen branch,
            // which keeps the result an overestimate.
            for (Pattern pattern : snapshot.producers.getOrDefault(key, List.of())) {
                Optional<GenericStack> output = pattern.outputs.stream()
                        .filter(stack -> stack.what().equals(key)).findFirst();
                if (output.isEmpty()) return "UNAVAILABLE_PRODUCER_OUTPUT";
                BigInteger unit = BigInteger.valueOf(output.get().amount());
                // Ceiling division: a demand of 10 with 4 produced per run gives (10 + 4 - 1) / 4
                // = 3 runs.
                BigInteger times = demand.add(unit).subtract(BigInteger.ONE).divide(unit);
                for (Input input : pattern.inputs) {
                    // Each input gains runs × amount × multiplier; with 3 runs, amount 2 and
                    // multiplier 1, that adds 6.
                    demands.merge(input.key, times.multiply(BigInteger.valueOf(input.amount))
                            .multiply(BigInteger.valueOf(input.multiplier)), BigInteger::add);
                }
                for (GenericStack stack : pattern.outputs)
                    supplies.merge(stack.what(), times.multiply(BigInteger.valueOf(stack.amount())), BigInteger::add);
            }
        }
        // Demand is folded into supplies, so the final test bounds stock, production and demand
        // together.
        demands.forEach((demandKey, value) -> supplies.merge(demandKey, value, BigInteger::add));
        return supplies.values().stream().anyMatch(value -> value.compareTo(limit) > 0)
                ? "WIDE_BASELINE_INTERMEDIATE: all-branch stock/surplus safety bound exceeded" : "";
    }

    private static void visit(AEKey key, NativeVmBenchmark.Snapshot snapshot,
                              Set<AEKey> visited, List<AEKey> order) {
        // Stops at keys already seen, so each key is listed once and loops end.
        if (!visited.add(key)) return;
        for (Pattern pattern : snapshot.producers.getOrDefault(key, List.of()))
            for (Input input : pattern.inputs) visit(input.key, snapshot, visited, order);
        order.add(key);
    }

    static String checkLongResult(NativeVmBenchmark.Snapshot snapshot, NativeVmBenchmark.Plan plan) {
        // Starts from stock plus the requested root amount, then adds the plan's used, missing and
        // emitted amounts.
        LinkedHashMap<AEKey, BigInteger> bound = new LinkedHashMap<>(snapshot.stock);
        bound.merge(snapshot.root, snapshot.requested, BigInteger::add);
        for (Map<AEKey, BigInteger> amounts : List.of(plan.used(), plan.missing(), plan.emitted()))
            amounts.forEach((key, amount) -> bound.merge(key, amount, BigInteger::add));
        // A pattern listed under several keys is counted only once.
        HashSet<Pattern> unique = new HashSet<>();
        BigInteger work = BigInteger.ZERO;
        for (List<Pattern> patterns : snapshot.producers.values())
            for (Pattern pattern : patterns)
                if (unique.add(pattern)) {
                    BigInteger count = plan.patterns().getOrDefault(pattern.id, BigInteger.ZERO);
                    // Each run costs its inputs plus one: a pattern with two inputs run 5 times
                    // adds 5 × 3 = 15.
                    work = work.add(count.multiply(BigInteger.valueOf(pattern.inputs.size() + 1L)));
                    for (GenericStack output : pattern.outputs)
                        bound.merge(output.what(), count.multiply(BigInteger.valueOf(output.amount())), BigInteger::add);
                    for (Input input : pattern.inputs)
                        bound.merge(input.key, count.multiply(BigInteger.valueOf(input.amount))
                                .multiply(BigInteger.valueOf(input.multiplier)), BigInteger::add);
                }
        BigInteger precise = BigInteger.ONE.shiftLeft(50);
        // Both the byte count and every bound entry must stay at or below 2^50; this check runs
        // before the work limit.
        if (plan.bytes().compareTo(precise) > 0
                || bound.values().stream().anyMatch(value -> value.compareTo(precise) > 0))
            return "WIDE_BASELINE_INTERMEDIATE: conservative long/double safety bound exceeded; no saturation";
        // An empty result means the plan passed both the width check and the work limit.
        if (work.compareTo(MAX_WORK) > 0) return "BASELINE_WORK_LIMIT: more than 100000 frozen pattern/input operations";
        return "";
    }
}
