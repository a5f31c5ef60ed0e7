/*
 * Freezes one crafting request into an immutable Snapshot, keeps recent snapshots and replay
 * results in small bounded histories, and runs a manual replay that times a native VM plan against
 * an AE2 plan and lists each field where they differ. capture validates the request, copies each
 * item or fluid key through its generic tag, and converts each detached processing pattern into a
 * replay pattern; a failed rule becomes an unsupported snapshot carrying the reason instead of an
 * exception. attach files a snapshot under an order number, and benchmark looks it up and starts
 * at most one daemon worker, which stores its Result for recent and report. The ARMED, RUNNING and
 * ACTIVE flags are shared across threads, and each history map is guarded by locking on the map
 * itself.
 */
package com.jalbeno.addon.nativeengine;

import appeng.api.crafting.IPatternDetails;
import appeng.api.stacks.AEFluidKey;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.GenericStack;
import appeng.crafting.pattern.AEProcessingPattern;

import com.jalbeno.addon.compiler.PatternCompiler;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.nbt.CompoundTag;

public final class NativeVmBenchmark {
    /**
     * HISTORY_LIMIT bounds both history maps; ENTRY_LIMIT caps each input map's size, the running
     * count of producer references plus coefficients, and the number of distinct frozen keys.
     */
    static final int HISTORY_LIMIT = 8, ENTRY_LIMIT = 8192;

    /**
     * MATCH and DIFFERENT come only from a completed comparison; the others are early returns or
     * caught failures, with -1 marking any timing that was not taken.
     */
    public enum Status { MATCH, DIFFERENT, UNSUPPORTED, UNAVAILABLE, BUSY, PROFILER_ENABLED, FAILED, CANCELLED, TIMEOUT }

    /**
     * The compact constructor copies the four maps, so later edits to the caller's maps do not
     * reach the Plan, and Map.copyOf rejects null keys or values.
     */
    public record Plan(BigInteger output, BigInteger bytes, boolean simulation,
            Map<AEKey,BigInteger> used, Map<AEKey,BigInteger> missing,
            Map<AEKey,BigInteger> emitted, Map<String,BigInteger> patterns) {
        public Plan { used = Map.copyOf(used); missing = Map.copyOf(missing);
            emitted = Map.copyOf(emitted); patterns = Map.copyOf(patterns); }
    }

    /**
     * key is the generic tag text of a map key, or empty for the scalar fields output, bytes and
     * simulation.
     */
    public record Difference(String field, String key, String vm, String ae2) { }

    /**
     * vm and ae2 are null, and their nanos -1, when that planner was not run or did not finish.
     */
    public record Result(long order, Status status, String reason, long vmNanos,
            long ae2Nanos, Plan vm, Plan ae2, List<Difference> differences) {
        public Result { differences = List.copyOf(differences); }
    }

    public record CaptureSummary(long order, String output, BigInteger requested,
            boolean supported, String reason, String fingerprint, String generation) { }

    /**
     * reason is empty exactly when the snapshot is supported; an unavailable snapshot has a null
     * root and empty maps.
     */
    public static final class Snapshot {
        final AEKey root; final BigInteger requested; final boolean craftLess;
        final Map<AEKey,BigInteger> stock;
        final Map<AEKey,List<NativeVmReplay.Pattern>> producers;
        final Set<AEKey> emitters; final String reason; private final String fingerprint, output;

        private Snapshot(AEKey root, BigInteger requested, boolean craftLess,
                Map<AEKey,BigInteger> stock, Map<AEKey,List<NativeVmReplay.Pattern>> producers,
                Set<AEKey> emitters, String reason, String output) {
            this.root = root; this.requested = requested; this.craftLess = craftLess;
            this.stock = Map.copyOf(stock); this.producers = Map.copyOf(producers);
            this.emitters = Set.copyOf(emitters); this.reason = reason; this.output = output;
            // This must stay the last assignment, because fingerprint reads root, stock, producers
            // and emitters set above; unsupported snapshots skip hashing, since their root is
            // null.
            fingerprint = reason.isEmpty() ? NativeVmBenchmark.fingerprint(this) : "UNKNOWN";
        }
        public boolean supported() { return reason.isEmpty(); }
        public String reason() { return reason; }
        public String fingerprint() { return fingerprint; }
        public String generation() { return "UNKNOWN"; }
        public String output() { return output; }
    }

    /**
     * ARMED is a one-shot flag consumed by claimCapture; RUNNING allows one manual replay at a
     * time; ACTIVE holds that replay's task so cancel can reach it.
     */
    private static final AtomicBoolean ARMED = new AtomicBoolean(), RUNNING = new AtomicBoolean();
    private static final AtomicReference<FutureTask<Result>> ACTIVE = new AtomicReference<>();
    /**
     * Insertion order lets putBounded evict the oldest order first; every access locks on the map
     * itself.
     */
    private static final Map<Long,Snapshot> CAPTURES = new LinkedHashMap<>();
    private static final Map<Long,Result> RESULTS = new LinkedHashMap<>();
    private NativeVmBenchmark() { }

    /**
     * Returns false when already armed, so only one caller arms each capture.
     */
    public static boolean armNextCapture() { return ARMED.compareAndSet(false, true); }
    public static boolean captureArmed() { return ARMED.get(); }
    /**
     * Clears the flag and reports whether it was set, so at most one caller claims each arming.
     */
    public static boolean claimCapture() { return ARMED.getAndSet(false); }

    /**
     * Checks run in a fixed order and the first failure's message becomes the reason. Zero stock
     * entries are dropped and negative ones reject the capture. Each distinct pattern object is
     * converted once, tracked by identity in copied, and shared by every key that lists it.
     * Example: two keys each listing the same pattern with two inputs and one output add 1, then 3
     * for its coefficients, then 1 for the repeat, giving an entry count of 5.
     */
    public static Snapshot capture(AEKey root, BigInteger requested, boolean craftLess,
            Map<AEKey,BigInteger> stock, boolean complete,
            Map<AEKey,List<IPatternDetails>> programsByKey,
            Map<IPatternDetails,String> ids, Map<String,IPatternDetails> bindings,
            Map<AEKey,Boolean> emitterAnswers, boolean detached) {
        try {
            require(detached, "OPEN_OR_UNAVAILABLE_GENERATION: context is not fully detached");
            require(complete, "INCOMPLETE_STOCK: finite stock is not authoritative");
            require(requested != null && requested.signum() > 0, "INVALID_REQUEST");
            require(stock.size() <= ENTRY_LIMIT && programsByKey.size() <= ENTRY_LIMIT
                    && ids.size() <= ENTRY_LIMIT && bindings.size() <= ENTRY_LIMIT
                    && emitterAnswers.size() <= ENTRY_LIMIT, "CAPTURE_LIMIT: too many entries");
            KeyCopies keys = new KeyCopies();
            var frozenRoot = freezeKey(root, keys);
            var frozenStock = new LinkedHashMap<AEKey,BigInteger>();
            for (var entry : stock.entrySet()) {
                require(entry.getValue().signum() >= 0, "NEGATIVE_STOCK");
                if (entry.getValue().signum() > 0)
                    frozenStock.put(freezeKey(entry.getKey(), keys), entry.getValue());
            }
            var copied = new IdentityHashMap<IPatternDetails,NativeVmReplay.Pattern>();
            var producers = new LinkedHashMap<AEKey,List<NativeVmReplay.Pattern>>();
            int entries = 0;
            for (var entry : programsByKey.entrySet()) {
                // Every reference counts here, including repeats of an already converted pattern,
                // before the cap is checked.
                if ((entries += entry.getValue().size()) > ENTRY_LIMIT)
                    throw new IllegalArgumentException("CAPTURE_LIMIT: producer references");
                var choices = new ArrayList<NativeVmReplay.Pattern>();
                for (var program : entry.getValue()) {
                    var pattern = copied.get(program);
                    if (pattern == null) {
                        // The id found for this pattern object selects its bound source; a missing
                        // id or binding ends in an unsupported snapshot.
                        var id = ids.get(program);
                        var source = bindings.get(id);
                        // Comparing getClass rather than using instanceof rejects subclasses of
                        // AEProcessingPattern.
                        require(source != null && source.getClass() == AEProcessingPattern.class,
                                "UNSUPPORTED_PATTERN: only exact native AEProcessingPattern; dynamic/NBT callbacks excluded");
                        require(program instanceof PatternCompiler.DetachedPattern,
                                "UNDETACHED_PATTERN: source callbacks cannot be replayed");
                        var owned = (PatternCompiler.DetachedPattern) program;
                        require(BigInteger.ONE.equals(owned.outputScale()),
                                "WIDE_COEFFICIENT: scaled pattern");
                        var inputs = new ArrayList<NativeVmReplay.Input>();
                        for (var slot : program.getInputs()) {
                            require(slot instanceof PatternCompiler.DetachedInput,
                                    "UNDETACHED_INPUT");
                            var input = (PatternCompiler.DetachedInput) slot;
                            var possible = input.getPossibleInputs();
                            // Accepted only with exactly one possible stack whose key equals both
                            // exactKey and craftedKey, and with no items returned.
                            require(possible.length == 1 && input.exactKey() != null
                                            && !input.mayReturnItems()
                                            && input.exactKey().equals(possible[0].what())
                                            && input.craftedKey().equals(input.exactKey()),
                                    "DYNAMIC_INPUT: substitutions, returns and dynamic NBT are unsupported");
                            // The long multiplier must equal the exact BigInteger one, so an exact
                            // value that differs from the long form is rejected.
                            require(BigInteger.valueOf(input.getMultiplier()).equals(input.exactMultiplier()),
                                    "WIDE_COEFFICIENT: scaled input");
                            require(possible[0].amount() > 0 && input.getMultiplier() > 0, "INVALID_INPUT");
                            inputs.add(new NativeVmReplay.Input(
                                    freezeKey(possible[0].what(), keys),
                                    possible[0].amount(), input.getMultiplier(),
                                    input.emittable()));
                        }
                        var outputs = new ArrayList<GenericStack>();
                        for (var output : program.getOutputs()) {
                            require(output.amount() > 0, "INVALID_OUTPUT");
                            outputs.add(new GenericStack(
                                    freezeKey(output.what(), keys), output.amount()));
                        }
                        require(!outputs.isEmpty(), "EMPTY_OUTPUT");
                        // Coefficients are counted only on first conversion, so shared patterns
                        // add their inputs and outputs once.
                        if ((entries += inputs.size() + outputs.size()) > ENTRY_LIMIT)
                            throw new IllegalArgumentException("CAPTURE_LIMIT: coefficients");
                        // A fluid definition fails this AEItemKey cast with ClassCastException,
                        // which the catch below turns into an unsupported snapshot.
                        pattern = new NativeVmReplay.Pattern(id,
                                (AEItemKey) freezeKey(program.getDefinition(), keys),
                                inputs, outputs);
                        copied.put(program, pattern);
                    }
                    choices.add(pattern);
                }
                producers.put(freezeKey(entry.getKey(), keys), List.copyOf(choices));
            }
            var emitters = new LinkedHashSet<AEKey>();
            // Only keys answered true enter emitters, yet every answered key still satisfies the
            // emitterAnswers checks below.
            emitterAnswers.forEach((key, canEmit) -> {
                if (canEmit) emitters.add(freezeKey(key, keys));
            });
            // The root is looked up among producers by its frozen copy but in emitterAnswers by
            // the caller's key, since emitterAnswers keeps the original keys.
            require(producers.containsKey(frozenRoot) && emitterAnswers.containsKey(root),
                    "UNAVAILABLE_ROOT");
            for (var pattern : copied.values())
                for (var input : pattern.inputs) {
                    // Each input of each converted pattern must have a producer list and an
                    // emitter answer, and its emitted flag must agree with the emitter set, so the
                    // snapshot's key domain is closed.
                    require(producers.containsKey(input.key)
                                    && emitterAnswers.containsKey(input.key),
                            "OPEN_INPUT_DOMAIN: producer or emitter answer unavailable");
                    require(input.emitted == emitters.contains(input.key),
                            "INCONSISTENT_EMITTER_SNAPSHOT");
                }
            // The output label is the root id's text; NativeVmReplay.checkFinite runs after
            // construction, and any runtime exception it throws is caught below as well.
            var snapshot = new Snapshot(frozenRoot, requested, craftLess, frozenStock,
                    producers, emitters, "", root.getId().toString());
            NativeVmReplay.checkFinite(snapshot);
            return snapshot;
        } catch (RuntimeException | LinkageError unsupported) {
            // Runtime and linkage failures, including every require, become an unavailable
            // snapshot whose reason is the message, or the simple class name when the message is
            // null.
            return unavailable(root, requested, craftLess, unsupported.getMessage() == null
                    ? unsupported.getClass().getSimpleName() : unsupported.getMessage());
        }
    }

    /**
     * The label shows the root id only for exact item or fluid keys, and a null or empty reason
     * becomes UNAVAILABLE_SNAPSHOT so supported() stays false.
     */
    public static Snapshot unavailable(AEKey root, BigInteger requested, boolean craftLess, String reason) {
        String label = root != null && (root.getClass() == AEItemKey.class || root.getClass() == AEFluidKey.class)
                ? root.getId().toString() : "unavailable";
        return new Snapshot(null, requested, craftLess, Map.of(), Map.of(), Set.of(),
                reason == null || reason.isEmpty() ? "UNAVAILABLE_SNAPSHOT" : reason, label);
    }

    /**
     * Maps each original key to its frozen copy so repeats reuse one copy; bytes totals the size
     * figure of every newly copied key.
     */
    private static final class KeyCopies extends LinkedHashMap<AEKey,AEKey> { long bytes; }

    /**
     * A cached key returns before any limit check, so repeats cost nothing. A new key must keep
     * the key count under ENTRY_LIMIT, have m_263179_ report at most 65536, and keep the running
     * total at or under 8388608. Example: 128 new keys at exactly 65536 total 8388608 and pass; a
     * 129th reaches 8454144 and fails.
     */
    private static AEKey freezeKey(AEKey key, KeyCopies keys) {
        require(key != null && (key.getClass() == AEItemKey.class || key.getClass() == AEFluidKey.class),
                "UNSUPPORTED_KEY: native item/fluid only");
        var known = keys.get(key);
        if (known != null) return known;
        require(keys.size() < ENTRY_LIMIT, "CAPTURE_LIMIT: keys");
        CompoundTag tag = key.toTagGeneric();
        long bytes = tag.m_263179_();
        require(bytes <= 64 * 1024L, "CAPTURE_LIMIT: key NBT");
        require((keys.bytes += bytes) <= 8 * 1024 * 1024L,
                "CAPTURE_LIMIT: aggregate NBT exceeds 8 MiB");
        // The frozen key is what AEKey.fromTagGeneric rebuilds from the tag returned by m_6426_; a
        // null result rejects the capture.
        var copy = AEKey.fromTagGeneric(tag.m_6426_());
        require(copy != null, "UNAVAILABLE_KEY_TYPE");
        keys.put(key, copy);
        return copy;
    }

    /**
     * capture relies on the reason passed here becoming the exception message and so the
     * snapshot's reason.
     */
    static void require(boolean condition, String reason) {
        if (!condition) throw new IllegalArgumentException(reason);
    }

    /**
     * A null snapshot is ignored; attaching an order again replaces its snapshot and makes it the
     * newest.
     */
    public static void attach(long order, Snapshot snapshot) {
        if (snapshot == null) return;
        synchronized (CAPTURES) { putBounded(CAPTURES, order, snapshot); }
    }

    /**
     * Summaries are built under the lock, so callers get a list detached from the map.
     */
    public static List<CaptureSummary> captures() {
        synchronized (CAPTURES) {
            return CAPTURES.entrySet().stream().map(entry -> {
                var snapshot = entry.getValue();
                return new CaptureSummary(entry.getKey(), snapshot.output(),
                        snapshot.requested, snapshot.supported(), snapshot.reason,
                        snapshot.fingerprint(), snapshot.generation());
            }).toList();
        }
    }

    public static List<Result> recent() {
        synchronized (RESULTS) { return List.copyOf(RESULTS.values()); }
    }

    /**
     * Empty when the order never finished a replay or was evicted by HISTORY_LIMIT newer results.
     */
    public static Optional<Result> report(long order) {
        synchronized (RESULTS) { return Optional.ofNullable(RESULTS.get(order)); }
    }

    public static Future<Result> benchmark(long order) {
        // Uses a ten-second replay timeout.
        return benchmark(order, 10_000L);
    }

    /**
     * Checks run as timeout range, capture present, capture supported, detailed profiling off,
     * then claiming RUNNING. Each early exit returns an already completed future and stores no
     * Result, and RUNNING is claimed last so no early exit leaves it set.
     */
    public static Future<Result> benchmark(long order, long timeoutMillis) {
        if (timeoutMillis < 1L || timeoutMillis > 60_000L)
            throw new IllegalArgumentException("replay timeout must be 1..60000 ms");
        final Snapshot snapshot;
        synchronized (CAPTURES) { snapshot = CAPTURES.get(order); }
        if (snapshot == null) return immediate(order, Status.UNAVAILABLE,
                "No captured order (not armed, expired or evicted)");
        if (!snapshot.supported()) return immediate(order, Status.UNSUPPORTED, snapshot.reason);
        if (NativeVmProfiler.detailed()) return immediate(order, Status.PROFILER_ENABLED,
                "Disable detailed profiling before timing");
        if (!RUNNING.compareAndSet(false, true)) return immediate(order, Status.BUSY,
                "One manual replay is already running");
        // The task stores its own result under the order before returning it.
        var task = new FutureTask<Result>(() -> {
            var result = replay(order, snapshot, TimeUnit.MILLISECONDS.toNanos(timeoutMillis));
            synchronized (RESULTS) { putBounded(RESULTS, order, result); }
            return result;
        });
        // Clearing ACTIVE by compareAndSet releases it only if it still holds this task; RUNNING
        // is released last, after any result is stored.
        var worker = new Thread(() -> {
            try { task.run(); } finally {
                // After a cancel this writes a CANCELLED result under the same order, replacing
                // any result the task stored.
                if (task.isCancelled()) synchronized (RESULTS) {
                    putBounded(RESULTS, order, result(order, Status.CANCELLED,
                            "user_cancelled", -1, -1, null, null)); }
                ACTIVE.compareAndSet(task, null); RUNNING.set(false);
            }
        }, "AE2-VM-manual-replay");
        // ACTIVE is set before start so cancel can reach the task once it may run; if start
        // throws, both flags are rolled back and the failure rethrown.
        worker.setDaemon(true); ACTIVE.set(task);
        try { worker.start(); return task; }
        catch (RuntimeException | Error failure) {
            ACTIVE.compareAndSet(task, null); RUNNING.set(false); throw failure;
        }
    }

    public static boolean cancel() {
        // False when nothing is active or the task already finished; cancel(true) also interrupts
        // the worker thread.
        var task = ACTIVE.get(); return task != null && task.cancel(true);
    }

    public static boolean running() { return RUNNING.get(); }
    private static Future<Result> immediate(long order, Status status, String reason) {
        return CompletableFuture.completedFuture(result(order, status, reason, -1, -1, null, null));
    }

    /**
     * Callers must hold the map's lock. Removing first moves a repeated order to the newest
     * position, since a plain put on a LinkedHashMap keeps the old position; the oldest entries
     * are then dropped. Example: with orders 1 to 8 stored, putting 9 evicts 1, while putting 3
     * again only reorders.
     */
    private static <T> void putBounded(Map<Long,T> history, long order, T value) {
        history.remove(order); history.put(order, value);
        while (history.size() > HISTORY_LIMIT)
            history.remove(history.keySet().iterator().next());
    }

    /**
     * Uses a ten-second deadline.
     */
    static Result replay(long order, Snapshot snapshot) {
        return replay(order, snapshot, TimeUnit.SECONDS.toNanos(10L));
    }

    /**
     * Runs the VM plan, then the AE2 plan, inside one deadline scope; plans and timings live
     * outside the try so timeout, cancel and failure results carry what finished. Profiling is
     * checked before and after, and timings are discarded if it was switched on.
     */
    static Result replay(long order, Snapshot snapshot, long timeoutNanos) {
        Plan vm = null, ae2 = null; long vmTime = -1, ae2Time = -1;
        try (var deadline = NativeVmReplay.deadline(timeoutNanos)) {
            if (NativeVmProfiler.detailed()) return result(order, Status.PROFILER_ENABLED,
                    "Detailed profiling enabled", -1, -1, null, null);
            // A non-empty string from checkLongInputs or checkLongResult is the reason for
            // UNSUPPORTED.
            var unsafe = NativeVmReplay.checkLongInputs(snapshot);
            if (!unsafe.isEmpty()) return result(order, Status.UNSUPPORTED, unsafe, -1, -1, null, null);
            NativeVmReplay.checkpoint();
            var vmRun = NativeVmReplay.vm(snapshot);
            vm = vmRun.plan(); vmTime = vmRun.nanos();
            unsafe = NativeVmReplay.checkLongResult(snapshot, vm);
            if (!unsafe.isEmpty()) return result(order, Status.UNSUPPORTED, unsafe, vmTime, -1, vm, null);
            var ae2Run = NativeVmReplay.ae2(snapshot);
            ae2 = ae2Run.plan(); ae2Time = ae2Run.nanos();
            NativeVmReplay.checkpoint();
            if (NativeVmProfiler.detailed()) return result(order, Status.PROFILER_ENABLED,
                    "Detailed profiling changed during replay; timings discarded", -1, -1, vm, ae2);
            // An empty difference list means MATCH.
            var differences = differences(vm, ae2);
            return new Result(order, differences.isEmpty() ? Status.MATCH : Status.DIFFERENT,
                    differences.isEmpty() ? "Exact parity; detached processing subset; single-pair frozen-adapter timings, not production latency or robust speedup proof"
                            : "Exact result differences; no speedup claim",
                    vmTime, ae2Time, vm, ae2, differences);
        } catch (NativeVmReplay.ReplayTimeout timeout) {
            return result(order, Status.TIMEOUT, "replay_timeout", vmTime, ae2Time, vm, ae2);
        } catch (CancellationException cancelled) {
            return result(order, Status.CANCELLED, "user_cancelled", vmTime, ae2Time, vm, ae2);
        } catch (Exception | LinkageError failure) {
            // Other exceptions and linkage errors become FAILED with the class name and message,
            // keeping partial plans and timings.
            return result(order, Status.FAILED, failure.getClass().getSimpleName() + ": "
                    + failure.getMessage(), vmTime, ae2Time, vm, ae2);
        }
    }

    private static Result result(long order, Status status, String reason,
                                 long vmTime, long ae2Time, Plan vm, Plan ae2) {
        return new Result(order, status, reason, vmTime, ae2Time, vm, ae2, List.of());
    }

    /**
     * Scalar fields come first, then the used, missing, emitted and patterns maps in that order.
     */
    static List<Difference> differences(Plan vm, Plan ae2) {
        var result = new ArrayList<Difference>();
        difference(result, "output", "", vm.output(), ae2.output());
        difference(result, "bytes", "", vm.bytes(), ae2.bytes());
        difference(result, "simulation", "", vm.simulation(), ae2.simulation());
        mapDifferences(result, "used", vm.used(), ae2.used());
        mapDifferences(result, "missing", vm.missing(), ae2.missing());
        mapDifferences(result, "emitted", vm.emitted(), ae2.emitted());
        mapDifferences(result, "patterns", vm.patterns(), ae2.patterns());
        return List.copyOf(result);
    }

    private static <K> void mapDifferences(List<Difference> result, String field,
                                           Map<K,BigInteger> vm, Map<K,BigInteger> ae2) {
        // The union of both key sets is walked and an absent key counts as zero, so a map omitting
        // a key matches one holding zero. Example: vm used holding k mapped to 3 and an empty ae2
        // used give one Difference for used, with k's tag text, 3 and 0.
        var keys = new LinkedHashSet<>(vm.keySet()); keys.addAll(ae2.keySet());
        for (var key : keys) difference(result, field, key instanceof AEKey aeKey
                ? aeKey.toTagGeneric().toString() : key.toString(),
                vm.getOrDefault(key, BigInteger.ZERO), ae2.getOrDefault(key, BigInteger.ZERO));
    }

    private static void difference(List<Difference> result, String field, String key,
                                   Object vm, Object ae2) {
        if (!vm.equals(ae2)) result.add(new Difference(field, key, vm.toString(), ae2.toString()));
    }

    /**
     * SHA-256 is fed through a stream that discards its bytes, so only the digest remains. Stock,
     * producer keys and emitters are sorted by generic tag text, so map iteration order cannot
     * change the hash; patterns keep their list order. Counts precede lists and each string is
     * length-prefixed, so neighbouring values cannot run together.
     */
    private static String fingerprint(Snapshot snapshot) {
        try {
            var digest = MessageDigest.getInstance("SHA-256");
            try (var out = new DataOutputStream(new DigestOutputStream(OutputStream.nullOutputStream(), digest))) {
                // A leading label keeps this layout from colliding with other inputs to the hash.
                token(out, "frozen-processing-v1");
                token(out, snapshot.root.toTagGeneric().toString());
                token(out, snapshot.requested.toString()); out.writeBoolean(snapshot.craftLess);
                var stock = snapshot.stock.entrySet().stream()
                        .sorted(Comparator.comparing(e -> e.getKey().toTagGeneric().toString())).toList();
                out.writeInt(stock.size());
                for (var entry : stock) { token(out, entry.getKey().toTagGeneric().toString()); token(out, entry.getValue().toString()); }
                var keys = snapshot.producers.keySet().stream()
                        .sorted(Comparator.comparing(key -> key.toTagGeneric().toString())).toList();
                out.writeInt(keys.size());
                for (var key : keys) {
                    token(out, key.toTagGeneric().toString());
                    var choices = snapshot.producers.get(key); out.writeInt(choices.size());
                    for (var pattern : choices) {
                        token(out, pattern.id); token(out, pattern.definition.toTagGeneric().toString());
                        out.writeInt(pattern.inputs.size());
                        for (var input : pattern.inputs) {
                            token(out, input.key.toTagGeneric().toString());
                            out.writeLong(input.amount); out.writeLong(input.multiplier);
                            out.writeBoolean(input.emitted);
                        }
                        out.writeInt(pattern.outputs.size());
                        for (var output : pattern.outputs) {
                            token(out, output.what().toTagGeneric().toString());
                            out.writeLong(output.amount());
                        }
                    }
                }
                var emitters = snapshot.emitters.stream().map(key -> key.toTagGeneric().toString()).sorted().toList();
                out.writeInt(emitters.size());
                for (var emitter : emitters) token(out, emitter);
            }
            return HexFormat.of().formatHex(digest.digest());
        } catch (IOException | NoSuchAlgorithmException failure) {
            // Thrown from the Snapshot constructor inside capture, whose catch turns it into an
            // unsupported snapshot.
            throw new IllegalStateException("Frozen fingerprint unavailable", failure);
        }
    }

    /**
     * Writes the UTF-8 length as a four-byte big-endian int, then the bytes; for example "ab"
     * writes 0, 0, 0, 2 followed by 0x61 and 0x62.
     */
    private static void token(DataOutputStream out, String value) throws IOException {
        var bytes = value.getBytes(StandardCharsets.UTF_8);
        out.writeInt(bytes.length); out.write(bytes);
    }
}
