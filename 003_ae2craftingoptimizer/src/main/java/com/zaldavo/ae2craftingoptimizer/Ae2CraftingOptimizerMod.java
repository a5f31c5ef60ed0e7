/*
 * Forge mod entry point for diagnostics commands. The constructor registers the profiler network,
 * configures the profiler bridge and adds two listeners on the Forge event bus. One listener
 * builds the "aco" command tree whenever commands are registered. The other clears runtime-plan
 * and benchmark state when a server stops. The tree routes its "profiler", "benchmark" and
 * "runtime" subcommands to static handlers in the diagnostics package.
 */
package com.zaldavo.ae2craftingoptimizer;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.LongArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.zaldavo.ae2craftingoptimizer.diagnostics.ProfilerBenchmarkCommands;
import com.zaldavo.ae2craftingoptimizer.diagnostics.ProfilerBridge;
import com.zaldavo.ae2craftingoptimizer.diagnostics.ProfilerSnapshot;
import com.zaldavo.ae2craftingoptimizer.diagnostics.RuntimePlanCommands;
import com.zaldavo.ae2craftingoptimizer.diagnostics.network.ProfilerNetwork;

import java.util.function.ToIntFunction;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.network.chat.Component;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.fml.common.Mod;

@Mod("ae2_crafting_optimizer")
public final class Ae2CraftingOptimizerMod {
    /**
     * The bound passed to ProfilerSnapshot.boundedText for every line this class sends.
     */
    private static final int LINE = 768;

    public Ae2CraftingOptimizerMod() {
        ProfilerNetwork.register();
        ProfilerBridge.configure();
        // Both listeners are bound to this instance, so the handlers can stay private; Forge picks
        // the event each one receives from its parameter type.
        MinecraftForge.EVENT_BUS.addListener(this::registerCommands);
        MinecraftForge.EVENT_BUS.addListener(this::stopping);
    }

    private void registerCommands(RegisterCommandsEvent event) {
        register(event.getDispatcher());
    }

    /** Forgets the diagnostics bound to the stopping server; a running plan is cancelled. */
    private void stopping(ServerStoppingEvent event) {
        // RuntimePlanCommands is cleared for the stopping server, while
        // ProfilerBenchmarkCommands.clear takes no server.
        RuntimePlanCommands.clear(event.getServer());
        ProfilerBenchmarkCommands.clear();
    }

    static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Every subcommand sits under one root whose requires predicate calls source.m_6761_(2).
        // Leaves without arguments go through run, while start and report take a long order.
        // Runtime plan takes a block position, a resource location and the rest of the input as an
        // unparsed quantity string.
        dispatcher.register(Commands.m_82127_("aco").requires(source -> source.m_6761_(2))
                .then(Commands.m_82127_("profiler")
                        .then(run("recent", Ae2CraftingOptimizerMod::recentProfiles))
                        .then(Commands.m_82127_("gui").executes(context -> ProfilerNetwork.open(context.getSource()))))
                .then(Commands.m_82127_("benchmark")
                        .then(run("capture", ProfilerBenchmarkCommands::capture))
                        .then(run("captures", ProfilerBenchmarkCommands::captures))
                        .then(run("cancel", ProfilerBenchmarkCommands::cancel))
                        .then(run("recent", ProfilerBenchmarkCommands::recent))
                        .then(Commands.m_82127_("start").then(Commands.m_82129_("order", LongArgumentType.longArg())
                                .executes(context -> ProfilerBenchmarkCommands.start(context.getSource(),
                                        LongArgumentType.getLong(context, "order")))))
                        .then(Commands.m_82127_("report").then(Commands.m_82129_("order", LongArgumentType.longArg())
                                .executes(context -> ProfilerBenchmarkCommands.report(context.getSource(),
                                        LongArgumentType.getLong(context, "order"))))))
                .then(Commands.m_82127_("runtime")
                        .then(Commands.m_82127_("plan").then(Commands.m_82129_("pos", BlockPosArgument.m_118239_())
                                .then(Commands.m_82129_("item", ResourceLocationArgument.m_106984_())
                                        .then(Commands.m_82129_("quantity", StringArgumentType.greedyString())
                                                .executes(context -> RuntimePlanCommands.start(context.getSource(),
                                                        BlockPosArgument.m_118242_(context, "pos"),
                                                        ResourceLocationArgument.m_107011_(context, "item"),
                                                        StringArgumentType.getString(context, "quantity")))))))
                        .then(run("status", RuntimePlanCommands::status))
                        .then(run("cancel", RuntimePlanCommands::cancel))));
    }

    /**
     * Adapts a handler that needs only the command source into an executes callback; the int it
     * returns becomes the command's result.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> run(String name, ToIntFunction<CommandSourceStack> handler) {
        return Commands.m_82127_(name).executes(context -> handler.applyAsInt(context.getSource()));
    }

    /** The status line, then one line per recent profile: its summary, times and counters. */
    static int recentProfiles(CommandSourceStack source) {
        // Repeats the root's requires check, so a call from outside the dispatcher that fails it
        // prints nothing and returns 0.
        if (!source.m_6761_(2)) return 0;
        ProfilerSnapshot snapshot = ProfilerBridge.snapshot();
        // The status line is sent even when there are no profiles.
        line(source, "ACO profiler " + snapshot.statusText());
        for (ProfilerSnapshot.Sample sample : snapshot.profiles()) {
            line(source, sample.summary() + " times: " + sample.nanosText() + " counters: " + sample.countersText());
        }
        // The profile count becomes the command result, so an empty profile list gives 0, the same
        // as a refused source.
        return snapshot.profiles().size();
    }

    private static void line(CommandSourceStack source, String text) {
        // Each line is bounded to LINE characters through boundedText before Component.m_237113_
        // wraps it.
        source.m_288197_(() -> Component.m_237113_(ProfilerSnapshot.boundedText(text, LINE)), false);
    }
}
