package com.jalbeno.addon.example;

import appeng.api.networking.IGridNode;
import appeng.api.networking.security.IActionHost;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.GenericStack;
import appeng.crafting.pattern.AECraftingPattern;
import appeng.crafting.pattern.AEProcessingPattern;
import appeng.me.Grid;
import appeng.me.GridNode;

import com.extendedae_plus.api.crafting.ScaledProcessingPattern;
import com.gregtechceu.gtceu.api.item.tool.GTToolItem;
import com.gregtechceu.gtceu.api.item.tool.ToolDefinitionBuilder;
import com.jalbeno.addon.nativeengine.NativeVmMod;
import com.zaldavo.ae2craftingoptimizer.Ae2CraftingOptimizerMod;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.ShapedRecipe;
import net.minecraft.world.item.crafting.ShapelessRecipe;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.network.NetworkRegistry;

/**
 * Does the host's part: the loaded mods, a small world with one ME grid behind a machine at 0 64 0, both
 * mods, and a console that runs each line of standard input as a command of an operator player, whose client
 * in this process draws its open screen to a PNG file.
 */
public final class ExampleServer {
    private static int patterns;

    /** The machine the runtime diagnostic finds near its origin. */
    static final class Machine extends BlockEntity implements IActionHost {
        private final IGridNode node;

        Machine(BlockPos pos, Grid grid) {
            super(pos);
            node = new GridNode(grid);
        }

        @Override public IGridNode getActionableNode() { return node; }
    }

    public static void main(String[] args) throws Exception {
        if (System.getProperty("aco.profilerEnabled") == null) System.setProperty("aco.profilerEnabled", "true");
        for (String[] mod : new String[][] {{"minecraft", "1.20.1"}, {"forge", "47.3.0"}, {"ae2", "15.2.13"},
                {"gtceu", "7.5.3"}, {"alltheores", "2.2.4"}, {"megacells", "2.4.4"}, {"jalbeno_aco", "1.0.0"},
                {"ae2_crafting_optimizer", "1.0.0"}}) {
            ModList.get().register(mod[0], mod[1]);
        }
        new NativeVmMod();
        new Ae2CraftingOptimizerMod();

        var ore = item("ore");
        var ingot = item("ingot");
        var scrap = item("scrap");
        var plate = item("plate");
        var grid = new Grid();
        // ore -> ingot, with slag as a byproduct.
        processing(grid, new GenericStack[] {stack(ore, 1)}, stack(ingot, 1), stack(item("slag"), 1));
        // plate has two producers.
        processing(grid, new GenericStack[] {stack(ingot, 2)}, stack(plate, 1));
        processing(grid, new GenericStack[] {stack(scrap, 4)}, stack(plate, 1));
        // a gear needs plates and a signal that a level emitter makes on request.
        var signal = item("signal");
        grid.addEmitter(signal);
        processing(grid, new GenericStack[] {stack(plate, 4), stack(signal, 1)}, stack(item("gear"), 1));
        // Sticks from two planks of either wood: the crafting pattern was encoded with oak, the storage holds birch.
        var oak = item("oak");
        var birch = item("birch");
        var planks = Ingredient.of(oak.getItem(), birch.getItem());
        crafting(grid, new ShapedRecipe(id("sticks"), 1, 2, List.of(planks, planks), new ItemStack(item("stick").getItem(), 4)),
                oak, null, null, oak);
        // A GregTech wrench wears down by one use per rod it makes.
        var wrench = new GTToolItem(id("wrench"), new ToolDefinitionBuilder().build(), 1_000, false);
        BuiltInRegistries.f_257033_.register(id("wrench"), wrench);
        var freshWrench = AEItemKey.of(wrench.get());
        crafting(grid, new ShapelessRecipe(id("rod"), new ItemStack(item("rod").getItem()),
                List.of(Ingredient.of(wrench), Ingredient.of(ingot.getItem()))), freshWrench, ingot);
        // An ExtendedAE Plus pattern scaled by 4: each run takes 4 ore and makes 8 dust.
        grid.addPatterns(new ScaledProcessingPattern(new AEProcessingPattern(definition(),
                new GenericStack[] {stack(ore, 1)}, new GenericStack[] {stack(item("dust"), 2)}), 4));
        grid.addStock(ore, 1_000);
        grid.addStock(scrap, 64);
        grid.addStock(birch, 32);
        grid.addStock(freshWrench, 2);

        var server = new MinecraftServer();
        server.overworld().m_151523_(new Machine(new BlockPos(0, 64, 0), grid));
        // The operator plays on the client of this process, which has the mods' channels, so /aco profiler gui
        // opens the profiler screen there; the client writes each changed frame to the PNG file.
        Path png = Path.of(System.getProperty("aco.screenPng", defaultPng().toString())).toAbsolutePath();
        Minecraft.m_91087_().onFrame(frame -> writeIfChanged(frame.image(), png));
        server.start();
        var source = Minecraft.m_91087_().joinLocal(server, 4, NetworkRegistry.names()).m_20203_();
        System.out.println("Example server started. Items: example:ore ingot slag scrap plate signal gear stick rod dust."
                + " Type commands (e.g. /aco runtime plan 0 64 0 example:gear 10), or stop."
                + " The client's screen is drawn to " + png);

        var input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = input.readLine()) != null; ) {
            line = line.strip();
            if (line.isEmpty()) continue;
            if (line.equals("stop")) break;
            String command = line;
            CompletableFuture.runAsync(() -> {
                server.m_129892_().m_230957_(source, command);
                source.takeMessages().forEach(System.out::println);
            }, server).join();
        }
        server.stop();
        System.out.println("Server stopped.");
    }

    /** example/target/screen.png: beside the example's classes (or jar). */
    private static Path defaultPng() throws Exception {
        return Path.of(ExampleServer.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParent().resolve("screen.png");
    }

    private static int[] lastFrame;

    /** Writes the frame to the PNG file (through a temporary file) unless it shows what the file already shows. */
    private static void writeIfChanged(BufferedImage image, Path png) {
        int[] pixels = image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
        if (Arrays.equals(pixels, lastFrame)) return;
        try {
            Files.createDirectories(png.getParent());
            Path partial = png.resolveSibling(png.getFileName() + ".part");
            ImageIO.write(image, "png", partial.toFile());
            Files.move(partial, png, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            lastFrame = pixels;
        } catch (IOException failure) {
            throw new UncheckedIOException(failure);
        }
    }

    private static ResourceLocation id(String name) { return new ResourceLocation("example", name); }

    private static AEItemKey item(String name) {
        var id = id(name);
        return AEItemKey.of(BuiltInRegistries.f_257033_.m_6612_(id).orElseGet(() -> BuiltInRegistries.f_257033_.register(id, new Item(id))));
    }

    private static GenericStack stack(AEKey key, long amount) { return new GenericStack(key, amount); }

    /** A distinct encoded pattern item for each pattern. */
    private static AEItemKey definition() {
        var tag = new CompoundTag();
        tag.m_128405_("n", ++patterns);
        return AEItemKey.of(item("pattern").getItem(), tag);
    }

    private static void processing(Grid grid, GenericStack[] inputs, GenericStack... outputs) {
        grid.addPatterns(new AEProcessingPattern(definition(), inputs, outputs));
    }

    /** A crafting pattern that may substitute, with the 3 x 3 grid's cells row by row. */
    private static void crafting(Grid grid, CraftingRecipe recipe, AEItemKey... cells) {
        var sparse = new GenericStack[9];
        for (int i = 0; i < cells.length; i++) if (cells[i] != null) sparse[i] = stack(cells[i], 1);
        grid.addPatterns(new AECraftingPattern(definition(), recipe, sparse, true));
    }
}
