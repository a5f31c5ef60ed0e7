/*
 * Runs one operator-triggered crafting simulation at a time against an AE2 grid found near a given
 * position; later commands report on it or cancel it. start validates the amount and the item,
 * collects action hosts from loaded chunks around the origin, lets select pick the single active
 * grid that can craft the item, and passes it to NativeVm.calculate. The resulting Future is kept
 * in the static active field together with the server that owns it. status, cancel and clear act
 * only when that server matches, and every entry point is synchronized on the class so they all
 * see the same field.
 */
package com.zaldavo.ae2craftingoptimizer.diagnostics;

import appeng.api.networking.IGrid;
import appeng.api.networking.IGridNode;
import appeng.api.networking.crafting.CalculationStrategy;
import appeng.api.networking.crafting.ICraftingPlan;
import appeng.api.networking.crafting.ICraftingSimulationRequester;
import appeng.api.networking.security.IActionHost;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.AEKey;

import com.jalbeno.addon.nativeengine.NativeVm;
import com.zaldavo.ae2craftingoptimizer.api.big.BigCraftingEngineApi;
import com.zaldavo.ae2craftingoptimizer.api.big.BigIntegerCraftingPlanView;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;

/**
 * Operator-triggered diagnostic that plans against a currently loaded, active
 * grid found in a bounded scan near the command origin. It uses a machine
 * requester and never submits a craft.
 */
public final class RuntimePlanCommands {
    /**
     * The single tracked request. A new start is refused while it is still running; once it is
     * done, the next start replaces it, and clear removes it.
     */
    private static Request active;

    private RuntimePlanCommands() {
    }

    /**
     * The 17_000-character check runs before parsing, which bounds the work BigInteger does. Text
     * that is not a number makes the constructor throw NumberFormatException, an
     * IllegalArgumentException. Zero, negatives and values above maximum are rejected too, so a
     * valid result lies in 1..maximum.
     */
    static BigInteger amount(String text, BigInteger maximum) {
        if (text.length() > 17_000) {
            throw new IllegalArgumentException("Quantity is too long");
        }
        BigInteger parsed = new BigInteger(text);
        if (parsed.signum() <= 0 || parsed.compareTo(maximum) > 0) {
            throw new IllegalArgumentException("Quantity is outside the exact planning range");
        }
        return parsed;
    }

    /**
     * A block entity that is an action host, with its block position for reporting.
     */
    record Host(IActionHost action, BlockPos position) {
    }

    record Selection(IActionHost action, IGrid grid, BlockPos position) {
    }

    /**
     * Grids are compared by identity, and each one is examined only for the first active host that
     * reaches it. A second distinct grid that can craft the item throws instead of being chosen.
     * The selection keeps the position of the first host found on the chosen grid.
     */
    static Selection select(List<Host> hosts, AEKey output) {
        // Multiple machines can expose the same AE2 grid. Treat that as one
        // candidate; a true ambiguity is multiple crafting-capable grids.
        Set<IGrid> crafting = Collections.newSetFromMap(new IdentityHashMap<>());
        Selection selected = null;
        for (Host host : hosts) {
            IGridNode node = host.action().getActionableNode();
            if (node == null || !node.isActive()) {
                continue;
            }
            IGrid grid = node.getGrid();
            // add runs first, so a grid that cannot craft the item is still marked as seen, and
            // the crafting check runs once per grid.
            if (!crafting.add(grid)
                    || grid.getCraftingService().getCraftingFor(output).isEmpty()) {
                continue;
            }
            if (selected != null) {
                throw new IllegalArgumentException("Multiple loaded grids can craft this item; "
                        + "choose a closer origin");
            }
            selected = new Selection(host.action(), grid, host.position());
        }
        if (selected == null) {
            throw new IllegalArgumentException(
                    "No active loaded grid near this origin advertises this item");
        }
        return selected;
    }

    public static synchronized int start(CommandSourceStack source, BlockPos origin,
            ResourceLocation outputId, String quantityText) {
        // Sources failing this check get 0 and no message.
        if (!source.m_6761_(2)) {
            return 0;
        }
        try {
            if (!source.m_81377_().m_18695_()) {
                throw new IllegalStateException("Runtime planning must be requested on the server thread");
            }
            // Only a running request blocks a new one, whichever server owns it; a finished or
            // cancelled request is simply replaced below.
            if (active != null && !active.future().isDone()) {
                throw new IllegalStateException("A diagnostic plan is already running");
            }
            BigInteger requestedAmount = amount(quantityText,
                    BigCraftingEngineApi.maximumSupportedAmount());
            AEItemKey output = AEItemKey.of(BuiltInRegistries.f_257033_.m_6612_(outputId)
                    .orElseThrow(() -> new IllegalArgumentException("Unknown item identifier")));

            ServerLevel level = source.m_81372_();
            List<Host> hosts = new ArrayList<>();
            int originChunkX = origin.m_123341_() >> 4;
            int originChunkZ = origin.m_123343_() >> 4;
            // Scan only already-loaded chunks in a bounded area around the origin.
            for (int x = originChunkX - 2; x <= originChunkX + 2; x++) {
                // With the outer loop this covers a 5 by 5 block of 25 chunks centred on the
                // origin chunk. The shift by 4 floors negatives, so block x = -1 lies in chunk -1.
                for (int z = originChunkZ - 2; z <= originChunkZ + 2; z++) {
                    LevelChunk chunk = level.m_7726_().m_7131_(x, z);
                    if (chunk == null) {
                        continue;
                    }
                    // Every block entity that is an IActionHost becomes a candidate whether or not
                    // it is on a grid; select filters them.
                    for (BlockEntity blockEntity : chunk.m_62954_().values()) {
                        if (blockEntity instanceof IActionHost host) {
                            hosts.add(new Host(host, blockEntity.m_58899_()));
                        }
                    }
                }
            }
            Selection selected = select(hosts, output);
            IActionSource requester = IActionSource.ofMachine(selected.action());

            // Taken before the calculation is submitted, so the age that status shows counts from
            // here, not from when planning begins.
            long started = System.nanoTime();
            Future<ICraftingPlan> future = NativeVm.calculate(
                    selected.grid(),
                    level,
                    new ICraftingSimulationRequester() {
                        @Override
                        public IActionSource getActionSource() {
                            return requester;
                        }

                        // Returns the host's current node only while it still belongs to the grid
                        // chosen at start. If the host lost its node or joined another grid, the
                        // planner receives null.
                        @Override
                        public IGridNode getGridNode() {
                            // Validate the live grid whenever the asynchronous
                            // planner requests this link.
                            IGridNode current = selected.action().getActionableNode();
                            return current != null && current.getGrid() == selected.grid()
                                    ? current
                                    : null;
                        }
                    },
                    output,
                    requestedAmount,
                    CalculationStrategy.REPORT_MISSING_ITEMS);
            // number keeps large amounts from producing an unbounded label; an amount of 2^300
            // shows as BigInteger(301bits).
            String label = outputId + " x" + number(requestedAmount)
                    + " at " + selected.position().m_123344_();
            // The server is stored so commands from another server instance neither see nor cancel
            // this request.
            active = new Request(source.m_81377_(), future, started, label);
            line(source, "ACO runtime-grid diagnostic: " + label
                    + " (machine requester; no craft submission)");
            return 1;
        } catch (RuntimeException | LinkageError failure) {
            source.m_81352_(Component.m_237113_("ACO runtime diagnostic rejected: "
                    + safe(failure)));
            return 0;
        }
    }

    /**
     * Reports CANCELLED or RUNNING without waiting. Otherwise it reports the plan's details, using
     * the exact BigInteger view when the plan offers one.
     */
    public static synchronized int status(CommandSourceStack source) {
        if (!source.m_6761_(2)) {
            return 0;
        }
        if (active == null || active.server() != source.m_81377_()) {
            line(source, "ACO runtime diagnostic: no request");
            return 0;
        }
        Future<ICraftingPlan> future = active.future();
        line(source, "ACO runtime diagnostic: " + active.label()
                + " requestAgeMs=" + TimeUnit.NANOSECONDS.toMillis(
                        System.nanoTime() - active.started())
                + " (request age is NOT planning elapsed; use /aco profiler recent)");
        // Checked before get, because get on a cancelled future throws CancellationException.
        if (future.isCancelled()) {
            line(source, "status=CANCELLED; no completed plan");
            return 1;
        }
        if (!future.isDone()) {
            line(source, "status=RUNNING; no completed plan");
            return 1;
        }
        try {
            // isDone was already true, so the zero timeout does not block.
            ICraftingPlan plan = future.get(0, TimeUnit.NANOSECONDS);
            Optional<BigIntegerCraftingPlanView> view =
                    BigCraftingEngineApi.inspectBigIntegerPlan(plan);
            if (view.isPresent()) {
                BigIntegerCraftingPlanView exact = view.orElseThrow();
                line(source, "status=COMPLETE simulation=" + exact.simulation()
                        + " exactRequested=" + number(exact.exactRequestedAmount())
                        + " exactBytes=" + number(exact.exactBytes())
                        + " patterns=" + exact.patternTimes().size()
                        + " usedKeys=" + exact.usedItems().size()
                        + " missingKeys=" + exact.missingItems().size());
                return 1;
            }
            line(source, "status=COMPLETE simulation=" + plan.simulation()
                    + " exactMetadata=unavailable");
            return 1;
        } catch (InterruptedException interrupted) {
            // get clears the interrupt flag when it throws, so the flag is restored here for code
            // further up.
            Thread.currentThread().interrupt();
            source.m_81352_(Component.m_237113_("ACO runtime diagnostic status interrupted"));
            return 0;
        } catch (TimeoutException pending) {
            line(source, "status=RUNNING; no completed plan");
            return 0;
        } catch (ExecutionException | CancellationException failed) {
            source.m_81352_(Component.m_237113_("ACO runtime diagnostic failed: "
                    + safe(failed)));
            return 0;
        }
    }

    /**
     * Only a running request owned by the same server is cancelled, and interruption is allowed.
     * The request stays stored, so status afterwards shows CANCELLED. Returns 1 only when cancel
     * itself reports success.
     */
    public static synchronized int cancel(CommandSourceStack source) {
        if (!source.m_6761_(2)) {
            return 0;
        }
        boolean cancelled = active != null && active.server() == source.m_81377_()
                && !active.future().isDone()
                && active.future().cancel(true);
        line(source, cancelled
                ? "ACO runtime diagnostic: cancellation requested; not completion"
                : "ACO runtime diagnostic: no running request");
        return cancelled ? 1 : 0;
    }

    /**
     * Forgets the request only if it belongs to the given server, cancelling it first when it is
     * still running. A request owned by another server is left alone.
     */
    public static synchronized void clear(MinecraftServer server) {
        if (active == null || active.server() != server) {
            return;
        }
        if (!active.future().isDone()) {
            active.future().cancel(true);
        }
        active = null;
    }

    /**
     * Values up to 256 bits print in full; larger ones print only their bit length.
     */
    private static String number(BigInteger value) {
        return value.bitLength() <= 256 ? value.toString()
                : "BigInteger(" + value.bitLength() + "bits)";
    }

    /**
     * A null message becomes "null" through String.valueOf. Line breaks become spaces so the text
     * stays on one chat line, and the result is cut to 240 characters.
     */
    private static String safe(Throwable throwable) {
        String text = throwable.getClass().getSimpleName() + ":"
                + String.valueOf(throwable.getMessage()).replace('\n', ' ').replace('\r', ' ');
        return text.substring(0, Math.min(240, text.length()));
    }

    /**
     * Sends the text back to the command source wrapped in a chat Component.
     */
    private static void line(CommandSourceStack source, String text) {
        source.m_288197_(() -> Component.m_237113_(text), false);
    }

    /**
     * The running simulation, the server that owns it, its start time from System.nanoTime and its
     * display label.
     */
    private record Request(MinecraftServer server, Future<ICraftingPlan> future, long started,
            String label) {
    }
}
