/*
 * Builds a per-test environment: a started server, an AE grid, and a Machine at 0 64 0 whose grid
 * node reaches the grid through the slowable wrapper. Storage calls go straight to the grid, while
 * crafting lookups can be delayed by held. Items and patterns use a namespace wN that is unique
 * per instance, so worlds in one JVM never share registry entries. Server-side work runs through
 * onServer on the server's executor; run reads back the source's messages, and finished polls
 * status. close stops the server, so the class is used in try-with-resources.
 */
package com.zaldavo.ae2craftingoptimizer;

import appeng.api.crafting.IPatternDetails;
import appeng.api.networking.IGrid;
import appeng.api.networking.IGridNode;
import appeng.api.networking.crafting.ICraftingService;
import appeng.api.networking.storage.IStorageService;
import appeng.api.stacks.AEKeyFilter;
import appeng.api.networking.security.IActionHost;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.GenericStack;
import appeng.crafting.pattern.AEProcessingPattern;
import appeng.me.Grid;
import appeng.me.GridNode;

import com.jalbeno.addon.nativeengine.NativeVmMod;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.entity.BlockEntity;

/** A started stand-in server with one grid behind a machine at 0 64 0; item ids are unique per world. */
final class TestWorld implements AutoCloseable {
    private static final AtomicInteger WORLDS = new AtomicInteger();
    private static final String COUNTED = "aco.enableCountedProcessingTransfers";

    /** Runs body with counted transfers switched on or off, then restores the setting. */
    static void counted(boolean on, Runnable body) {
        // The earlier value is restored in finally, or the property is cleared if it was absent,
        // so an exception in body cannot leave the setting changed.
        String before = System.getProperty(COUNTED);
        System.setProperty(COUNTED, Boolean.toString(on));
        try {
            body.run();
        } finally {
            if (before == null) System.clearProperty(COUNTED);
            else System.setProperty(COUNTED, before);
        }
    }

    static {
        // Both mod objects are constructed once per class load, before any world exists.
        new NativeVmMod();
        new Ae2CraftingOptimizerMod();
    }

    final MinecraftServer server = new MinecraftServer();
    final Grid grid = new Grid();
    final Machine machine;
    final CommandSourceStack operator = new CommandSourceStack(server, server.overworld(), null, 4);
    final String namespace = "w" + WORLDS.incrementAndGet();
    /**
     * Per-world counter that gives each pattern's encoded item a distinct tag.
     */
    private int patterns;

    /** While held, every pattern lookup off the server thread takes 100 ms (until interrupted). */
    volatile boolean held;
    /**
     * Count of 1: the first delayed lookup opens it and later countDowns have no effect.
     */
    final CountDownLatch entered = new CountDownLatch(1);
    private final ICraftingService service = new ICraftingService() {
        // Only this lookup is delayed, and only when held is set and server.m_18695_() is false.
        // parkNanos returns early on interrupt, so cancelling a delayed plan is not held up the
        // full 100 ms.
        @Override public Collection<IPatternDetails> getCraftingFor(AEKey key) {
            if (held && !server.m_18695_()) {
                entered.countDown();
                LockSupport.parkNanos(TimeUnit.MILLISECONDS.toNanos(100));
            }
            return grid.getCraftingService().getCraftingFor(key);
        }
        @Override public boolean canEmitFor(AEKey key) { return grid.getCraftingService().canEmitFor(key); }
        @Override public AEKey getFuzzyCraftable(AEKey key, AEKeyFilter filter) { return grid.getCraftingService().getFuzzyCraftable(key, filter); }
    };
    private final IGrid slowable = new IGrid() {
        @Override public ICraftingService getCraftingService() { return service; }
        @Override public IStorageService getStorageService() { return grid.getStorageService(); }
    };

    /** A block entity acting through the grid. */
    final class Machine extends BlockEntity implements IActionHost {
        final GridNode node = new GridNode(slowable);

        Machine(BlockPos pos) { super(pos); }

        @Override public IGridNode getActionableNode() { return node; }
    }

    /** A chain of processing patterns: item c0 needs c1, ... c(n-1) needs ore, so planning c0 makes n lookups. */
    void chain(int length) {
        // Example, length 3: c0 needs c1, c1 needs c2, and c2 needs ore.
        for (int i = 0; i < length; i++) processing(List.of(stack(item(i + 1 == length ? "ore" : "c" + (i + 1)), 1)), stack(item("c" + i), 1));
    }

    TestWorld() {
        // The machine exists before the server starts, but it is added to the overworld on the
        // server's thread.
        machine = new Machine(new BlockPos(0, 64, 0));
        server.start();
        onServer(() -> {
            server.overworld().m_151523_(machine);
            return null;
        });
    }

    AEItemKey item(String name) {
        var id = new ResourceLocation(namespace, name);
        // Looks up the id first, so asking for the same name twice in one world returns the same
        // item.
        return AEItemKey.of(BuiltInRegistries.f_257033_.m_6612_(id).orElseGet(() -> BuiltInRegistries.f_257033_.register(id, new Item(id))));
    }

    AEProcessingPattern processing(List<GenericStack> inputs, GenericStack... outputs) {
        var tag = new CompoundTag();
        // The incremented "n" tag gives each pattern its own encoded item key, even when inputs
        // and outputs match another pattern.
        tag.m_128405_("n", ++patterns);
        var pattern = new AEProcessingPattern(AEItemKey.of(item("pattern").getItem(), tag), inputs.toArray(GenericStack[]::new), outputs);
        grid.addPatterns(pattern);
        return pattern;
    }

    static GenericStack stack(AEKey key, long amount) { return new GenericStack(key, amount); }

    <T> T onServer(java.util.function.Supplier<T> call) {
        return CompletableFuture.supplyAsync(call, server).orTimeout(10, TimeUnit.SECONDS).join();
    }

    /** Runs the command text as the console does and returns the lines it sent back (failures marked). */
    List<String> run(CommandSourceStack source, String command) {
        // Messages are read only after the command's server task has joined.
        onServer(() -> server.m_129892_().m_230957_(source, command));
        return source.takeMessages().stream().map(CommandSourceStack.Message::toString).toList();
    }

    List<String> run(String command) { return run(operator, command); }

    /** Asks for the status until the plan is no longer running. */
    List<String> finished() {
        // After 10 seconds the last lines are returned even if still RUNNING, so the caller's
        // assertions fail; an interrupt becomes an AssertionError.
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        while (true) {
            var lines = run("/aco runtime status");
            if (!lines.toString().contains("status=RUNNING") || System.nanoTime() > deadline) return lines;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    @Override public void close() { server.stop(); }
}
