/*
 * Test fixture that starts a server with one grid, plans crafts through the native VM on the
 * server thread, and counts crafting-service calls made from other threads. The planner is given
 * watched, a wrapper whose crafting-service answers pass through noted, which compares the calling
 * thread with the recorded server thread and checks that thread's state. onServer is the one route
 * onto the server thread, used by the constructor and start. Each instance gets its own namespace,
 * so items from two instances never share ids.
 */
package com.jalbeno.addon.nativeengine;

import appeng.api.crafting.IPatternDetails;
import appeng.api.networking.IGrid;
import appeng.api.networking.crafting.CalculationStrategy;
import appeng.api.networking.crafting.ICraftingPlan;
import appeng.api.networking.crafting.ICraftingService;
import appeng.api.networking.crafting.ICraftingSimulationRequester;
import appeng.api.networking.security.IActionSource;
import appeng.api.networking.storage.IStorageService;
import appeng.api.stacks.AEFluidKey;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.AEKeyFilter;
import appeng.api.stacks.GenericStack;
import appeng.crafting.pattern.AEProcessingPattern;
import appeng.me.Grid;
import appeng.me.GridNode;

import java.math.BigInteger;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.Item;

/**
 * A started stand-in server with one grid, whose crafting service notes every call made off the
 * server thread while that thread was not blocked granting a window. Item ids are unique per world.
 */
final class World implements AutoCloseable {
    /**
     * Numbers each instance, giving namespaces w1, w2 and so on.
     */
    private static final AtomicInteger WORLDS = new AtomicInteger();

    static {
        // Constructed once when the class loads, before any instance starts its server.
        new NativeVmMod();
    }

    final MinecraftServer server = new MinecraftServer();
    final Grid grid = new Grid();
    /**
     * workerCalls counts noted calls from any thread but the server thread; callsOutsideWindows
     * counts those among them made while the server thread was not in the WAITING state.
     */
    final AtomicInteger workerCalls = new AtomicInteger(), callsOutsideWindows = new AtomicInteger();
    private final String namespace = "w" + WORLDS.incrementAndGet();
    private final Map<String, Item> items = new HashMap<>();
    /**
     * Counter behind definition; it only grows, so each pattern item gets a tag that differs from
     * the others.
     */
    private int patterns;
    /**
     * Volatile because noted reads it from planning threads; it is set once the started server has
     * run a task.
     */
    private volatile Thread serverThread;

    /**
     * Delegates to the grid's crafting service and passes every answer through noted, so the
     * thread of each call is checked.
     */
    private final ICraftingService service = new ICraftingService() {
        @Override public Collection<IPatternDetails> getCraftingFor(AEKey key) {
            return noted(grid.getCraftingService().getCraftingFor(key));
        }
        @Override public boolean canEmitFor(AEKey key) { return noted(grid.getCraftingService().canEmitFor(key)); }
        @Override public AEKey getFuzzyCraftable(AEKey key, AEKeyFilter filter) {
            return noted(grid.getCraftingService().getFuzzyCraftable(key, filter));
        }
    };
    /**
     * Given to the planner in place of grid: crafting-service lookups are counted, but
     * storage-service lookups are not.
     */
    final IGrid watched = new IGrid() {
        @Override public ICraftingService getCraftingService() { return noted(service); }
        @Override public IStorageService getStorageService() { return grid.getStorageService(); }
    };
    private final GridNode node = new GridNode(watched);
    /**
     * Requests carry a machine source whose node is on the watched grid.
     */
    final ICraftingSimulationRequester requester = () -> IActionSource.ofMachine(() -> node);

    World() {
        server.start();
        // Finds the server thread by running a task on it; noted compares callers with this
        // thread.
        serverThread = onServer(ignored -> Thread.currentThread());
    }

    private <T> T noted(T answer) {
        if (Thread.currentThread() != serverThread) {
            workerCalls.incrementAndGet();
            // The call counts as inside a window only while the server thread is in WAITING; any
            // other state, including TIMED_WAITING or RUNNABLE, counts it outside.
            if (serverThread.getState() != Thread.State.WAITING) callsOutsideWindows.incrementAndGet();
        }
        return answer;
    }

    /** Runs the call on the server thread, as a command would, and returns what it returned. */
    <T> T onServer(Function<MinecraftServer, T> call) {
        var result = new CompletableFuture<T>();
        server.execute(() -> {
            try {
                // A failure thrown by call completes the future exceptionally, so join rethrows it
                // on the caller instead of losing it on the server thread.
                result.complete(call.apply(server));
            } catch (Throwable failure) {
                result.completeExceptionally(failure);
            }
        });
        // After ten seconds, join throws a CompletionException around a TimeoutException, so a
        // stuck server fails the test instead of hanging it.
        return result.orTimeout(10, TimeUnit.SECONDS).join();
    }

    Future<ICraftingPlan> start(AEKey what, BigInteger amount, ICraftingSimulationRequester requester) {
        // Only the start of the calculation runs on the server thread; waiting on the returned
        // future happens on the caller.
        return onServer(server -> NativeVm.calculate(watched, server.overworld(), requester, what, amount,
                CalculationStrategy.REPORT_MISSING_ITEMS));
    }

    NativeVmPlan plan(AEKey what, BigInteger amount) {
        try {
            // Any failure, including a timeout or a plan of another class, becomes an
            // AssertionError.
            return (NativeVmPlan) start(what, amount, requester).get(10, TimeUnit.SECONDS);
        } catch (Exception failure) {
            throw new AssertionError(failure);
        }
    }

    NativeVmPlan plan(AEKey what, long amount) {
        return plan(what, BigInteger.valueOf(amount));
    }

    static NativeVmProfiler.Profile lastProfile() {
        var recent = NativeVmProfiler.recent();
        // The newest profile is the last one, so at least one profile must have been recorded.
        return recent.get(recent.size() - 1);
    }

    Item itemType(String name) {
        // Cached by name, so the same name always yields the same Item and equal keys.
        return items.computeIfAbsent(name, ignored -> new Item(id(name)));
    }

    AEItemKey item(String name) {
        return AEItemKey.of(itemType(name));
    }

    AEFluidKey fluid(String name) {
        return AEFluidKey.of(id(name));
    }

    ResourceLocation id(String name) {
        return new ResourceLocation(namespace, name);
    }

    /** A pattern item of its own, so patterns never compare equal. */
    AEItemKey definition() {
        var tag = new CompoundTag();
        // Pre-increment, so the first definition carries 1, the next 2, and so on.
        tag.m_128405_("n", ++patterns);
        return AEItemKey.of(itemType("pattern"), tag);
    }

    /** Connects a processing pattern: the inputs, then what it makes. */
    AEProcessingPattern processing(List<GenericStack> inputs, GenericStack... outputs) {
        var pattern = new AEProcessingPattern(definition(), inputs.toArray(GenericStack[]::new), outputs);
        // Added to the plain grid; the planner reaches it through watched, which delegates to
        // grid.
        grid.addPatterns(pattern);
        return pattern;
    }

    static GenericStack stack(AEKey key, long amount) {
        return new GenericStack(key, amount);
    }

    static Map<AEKey, BigInteger> amounts(Object... keysAndAmounts) {
        var result = new HashMap<AEKey, BigInteger>();
        // Takes pairs of key then amount: amounts(a, 3, b, 5L) gives {a=3, b=5}. An odd count
        // throws ArrayIndexOutOfBoundsException, a repeated key keeps its last amount, and
        // longValue truncates fractional Numbers.
        for (int i = 0; i < keysAndAmounts.length; i += 2)
            result.put((AEKey) keysAndAmounts[i], BigInteger.valueOf(((Number) keysAndAmounts[i + 1]).longValue()));
        return result;
    }

    @Override
    public void close() {
        server.stop();
    }
}
