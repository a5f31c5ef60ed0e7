// Stand-in for AE2's appeng.crafting.CraftingCalculation: plans a crafting request against the network stock.
package appeng.crafting;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import appeng.api.crafting.IPatternDetails;
import appeng.api.networking.IGrid;
import appeng.api.networking.IGridNode;
import appeng.api.networking.crafting.CalculationStrategy;
import appeng.api.networking.crafting.ICraftingPlan;
import appeng.api.networking.crafting.ICraftingService;
import appeng.api.networking.crafting.ICraftingSimulationRequester;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.GenericStack;
import appeng.api.stacks.KeyCounter;
import appeng.crafting.inv.NetworkInventory;
import net.minecraft.world.level.Level;
import org.jetbrains.annotations.Nullable;

/**
 * Plans a request against the network stock ({@code networkInv}) and the grid's crafting service.
 * <p>
 * request(key, n): take from what the plan already crafted and has not used, then from the network
 * (never the requested key itself; network takes count as used). A rest that an emitter makes is
 * emitted; a rest with no producer is missing. Otherwise the producers are tried in order (more than
 * one sets multiplePaths): pattern p runs c = ceil(rest / p's output of key) times and requests, slot
 * by slot, the first possible input times its multiplier times c. The first pattern whose trial misses
 * nothing is kept, else the first one with what it misses. Keeping p adds c crafts, puts its outputs
 * times c in the pool, takes the rest out of it, and costs c x (1 + sum of slot amount x multiplier x 8
 * / amount per byte of the slot's key type) bytes, summed exactly and rounded up at the end.
 * CRAFT_LESS plans the largest amount below the request that misses nothing, if there is one.
 * <p>
 * The calculation runs while {@code running} is set and its time budget {@code time} (microseconds)
 * lasts, then waits for {@link #simulateFor}. An interrupt ends it with InterruptedException.
 */
public class CraftingCalculation {
    private static final int STEPS_PER_CHECK = 1024;

    private final IGrid grid;
    private final ICraftingSimulationRequester requester;
    private final GenericStack output;
    private final CalculationStrategy strategy;
    private final NetworkInventory networkInv = new NetworkInventory();
    private boolean running;
    private int time;
    private long lastCheck;
    private int steps;

    public CraftingCalculation(@Nullable Level level, IGrid grid, ICraftingSimulationRequester requester,
                               GenericStack output, CalculationStrategy strategy) {
        this.grid = grid;
        this.requester = requester;
        this.output = output;
        this.strategy = strategy;
        var storage = grid.getStorageService();
        if (storage != null) networkInv.addAll(storage.getCachedInventory());
    }

    /** Lets the calculation run for the given microseconds from now. */
    public synchronized void simulateFor(int micros) {
        time = micros;
        running = true;
        notifyAll();
    }

    /** Computes the plan on this thread, pausing whenever the granted time is spent. */
    public ICraftingPlan run() throws InterruptedException {
        return computePlan();
    }

    private ICraftingPlan computePlan() throws InterruptedException {
        synchronized (this) {
            lastCheck = System.nanoTime();
            waitForTime();
        }
        IGridNode node = requester.getGridNode();
        ICraftingService service = (node == null ? grid : node.getGrid()).getCraftingService();
        var planner = new Planner(service, output.what());
        long amount = Math.max(0, output.amount());
        State plan = planner.plan(amount);
        if (strategy == CalculationStrategy.CRAFT_LESS && !plan.missing.isEmpty()) {
            long good = 0;
            long bad = amount;
            State best = null;
            while (bad - good > 1) {
                long middle = good + (bad - good) / 2;
                State trial = planner.plan(middle);
                if (trial.missing.isEmpty()) {
                    good = middle;
                    best = trial;
                } else {
                    bad = middle;
                }
            }
            if (best != null) {
                plan = best;
                amount = good;
            }
        }
        return new CraftingPlan(new GenericStack(output.what(), amount), plan.bytes(), !plan.missing.isEmpty(),
                plan.multiplePaths, counter(plan.used), counter(plan.emitted), counter(plan.missing),
                new LinkedHashMap<>(plan.crafts));
    }

    private void checkpoint() throws InterruptedException {
        if (Thread.interrupted()) throw new InterruptedException();
        if (++steps % STEPS_PER_CHECK != 0) return;
        synchronized (this) {
            long now = System.nanoTime();
            time = (int) Math.max(0, time - (now - lastCheck) / 1000);
            lastCheck = now;
            waitForTime();
        }
    }

    private void waitForTime() throws InterruptedException {
        while (!running || time <= 0) {
            running = false;
            wait();
            lastCheck = System.nanoTime();
        }
    }

    private static KeyCounter counter(Map<AEKey, Long> amounts) {
        var counter = new KeyCounter();
        amounts.forEach((key, amount) -> {
            if (amount > 0) counter.add(key, amount);
        });
        return counter;
    }

    /** Plans requests of the root; the service's answers are asked once per key. */
    private final class Planner {
        private final ICraftingService service;
        private final AEKey root;
        private final Map<AEKey, Boolean> emitters = new HashMap<>();
        private final Map<AEKey, List<IPatternDetails>> producers = new HashMap<>();
        /** Keys being crafted further up: crafting one of them again would never end. */
        private final Set<AEKey> path = new HashSet<>();

        Planner(ICraftingService service, AEKey root) {
            this.service = service;
            this.root = root;
        }

        State plan(long amount) throws InterruptedException {
            var state = new State();
            if (amount > 0) request(state, root, amount);
            return state;
        }

        private void request(State state, AEKey key, long amount) throws InterruptedException {
            checkpoint();
            long rest = amount;
            long pooled = state.pool.getOrDefault(key, 0L);
            if (pooled > 0) {
                long taken = Math.min(pooled, rest);
                add(state.pool, key, -taken);
                rest -= taken;
            }
            if (rest > 0 && !key.equals(root)) {
                long taken = Math.min(networkInv.get(key) - state.used.getOrDefault(key, 0L), rest);
                if (taken > 0) {
                    add(state.used, key, taken);
                    rest -= taken;
                }
            }
            if (rest == 0) return;
            if (emitters.computeIfAbsent(key, service::canEmitFor)) {
                add(state.emitted, key, rest);
                return;
            }
            var options = producers.get(key);
            if (options == null) {
                options = List.copyOf(service.getCraftingFor(key));
                producers.put(key, options);
            }
            if (options.isEmpty() || path.contains(key)) {
                add(state.missing, key, rest);
                state.missingEvents++;
                return;
            }
            if (options.size() > 1) state.multiplePaths = true;
            path.add(key);
            try {
                if (options.size() == 1) {
                    craft(state, options.get(0), key, rest);
                    return;
                }
                State first = null;
                for (var pattern : options) {
                    State trial = state.copy();
                    craft(trial, pattern, key, rest);
                    if (trial.missingEvents == state.missingEvents) {
                        state.set(trial);
                        return;
                    }
                    if (first == null) first = trial;
                }
                state.set(first);
            } finally {
                path.remove(key);
            }
        }

        private void craft(State state, IPatternDetails pattern, AEKey key, long rest) throws InterruptedException {
            long perCraft = 0;
            for (var out : pattern.getOutputs()) {
                if (out.what().equals(key)) perCraft = Math.addExact(perCraft, out.amount());
            }
            if (perCraft <= 0) {
                add(state.missing, key, rest);
                state.missingEvents++;
                return;
            }
            long crafts = rest / perCraft + (rest % perCraft == 0 ? 0 : 1);
            BigInteger numerator = BigInteger.ONE;
            BigInteger denominator = BigInteger.ONE;
            for (var slot : pattern.getInputs()) {
                GenericStack first = slot.getPossibleInputs()[0];
                long each = Math.multiplyExact(first.amount(), slot.getMultiplier());
                request(state, first.what(), Math.multiplyExact(each, crafts));
                BigInteger perByte = BigInteger.valueOf(first.what().getType().getAmountPerByte());
                numerator = numerator.multiply(perByte).add(BigInteger.valueOf(each).shiftLeft(3).multiply(denominator));
                denominator = denominator.multiply(perByte);
            }
            state.crafts.merge(pattern, crafts, Math::addExact);
            for (var out : pattern.getOutputs()) add(state.pool, out.what(), Math.multiplyExact(out.amount(), crafts));
            add(state.pool, key, -rest);
            state.addBytes(numerator.multiply(BigInteger.valueOf(crafts)), denominator);
        }
    }

    private static void add(Map<AEKey, Long> amounts, AEKey key, long amount) {
        long total = Math.addExact(amounts.getOrDefault(key, 0L), amount);
        if (total == 0) amounts.remove(key);
        else amounts.put(key, total);
    }

    /** The state of one plan; trials work on copies. */
    private static final class State {
        Map<AEKey, Long> pool = new LinkedHashMap<>();
        Map<AEKey, Long> used = new LinkedHashMap<>();
        Map<AEKey, Long> emitted = new LinkedHashMap<>();
        Map<AEKey, Long> missing = new LinkedHashMap<>();
        Map<IPatternDetails, Long> crafts = new LinkedHashMap<>();
        BigInteger bytesNumerator = BigInteger.ZERO;
        BigInteger bytesDenominator = BigInteger.ONE;
        boolean multiplePaths;
        /** How often something went missing; a trial that raised it missed something. */
        long missingEvents;

        State copy() {
            var copy = new State();
            copy.set(this);
            copy.pool = new LinkedHashMap<>(pool);
            copy.used = new LinkedHashMap<>(used);
            copy.emitted = new LinkedHashMap<>(emitted);
            copy.missing = new LinkedHashMap<>(missing);
            copy.crafts = new LinkedHashMap<>(crafts);
            return copy;
        }

        void set(State other) {
            pool = other.pool;
            used = other.used;
            emitted = other.emitted;
            missing = other.missing;
            crafts = other.crafts;
            bytesNumerator = other.bytesNumerator;
            bytesDenominator = other.bytesDenominator;
            multiplePaths = other.multiplePaths;
            missingEvents = other.missingEvents;
        }

        void addBytes(BigInteger numerator, BigInteger denominator) {
            var sumNumerator = bytesNumerator.multiply(denominator).add(numerator.multiply(bytesDenominator));
            var sumDenominator = bytesDenominator.multiply(denominator);
            var gcd = sumNumerator.gcd(sumDenominator);
            bytesNumerator = sumNumerator.divide(gcd);
            bytesDenominator = sumDenominator.divide(gcd);
        }

        long bytes() {
            var parts = bytesNumerator.divideAndRemainder(bytesDenominator);
            return (parts[1].signum() == 0 ? parts[0] : parts[0].add(BigInteger.ONE)).longValueExact();
        }
    }
}
