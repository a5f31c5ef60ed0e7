/*
 * Covers the rules the VM captures from patterns and checks them through full plans. Crafting
 * patterns answer substitutes and remainders per grid cell. Tools from the registered gtceu and
 * alltheores versions wear down in closed form, while another version captures no tool rule. A
 * scaled processing pattern crafts its multiple, but one that wraps a subclassed pattern is
 * refused. reset turns the profiler off and drops the mod registrations after each test, so
 * versions registered by one test do not change the next.
 */
package com.jalbeno.addon.nativeengine;

import static com.jalbeno.addon.nativeengine.World.amounts;
import static com.jalbeno.addon.nativeengine.World.lastProfile;
import static com.jalbeno.addon.nativeengine.World.stack;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import appeng.api.crafting.IPatternDetails;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.GenericStack;
import appeng.crafting.pattern.AECraftingPattern;
import appeng.crafting.pattern.AEProcessingPattern;

import com.extendedae_plus.api.crafting.ScaledProcessingPattern;
import com.gregtechceu.gtceu.api.item.tool.GTToolItem;
import com.gregtechceu.gtceu.api.item.tool.ToolDefinitionBuilder;

import java.math.BigInteger;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import net.allthemods.alltheores.items.OreHammer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.ShapedRecipe;
import net.minecraft.world.item.crafting.ShapelessRecipe;
import net.minecraftforge.fml.ModList;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class NativeRulesTest {
    @AfterEach
    void reset() {
        NativeVmProfiler.configure(false, false);
        ModList.get().unregister("gtceu");
        ModList.get().unregister("alltheores");
    }

    /** A substituting crafting pattern of the recipe whose grid cells hold these items. */
    private static AECraftingPattern crafting(World world, CraftingRecipe recipe, AEItemKey... cells) {
        // Cells fill a 3-wide grid in row order, and null leaves a slot empty. With oak, null,
        // null, oak, the oaks sit in slots 0 and 3: the top two cells of the left column, which is
        // where a 1x2 recipe lies.
        var sparse = new GenericStack[9];
        for (int i = 0; i < cells.length; i++) if (cells[i] != null) sparse[i] = stack(cells[i], 1);
        var pattern = new AECraftingPattern(world.definition(), recipe, sparse, true);
        // The pattern must be on the grid for plans to use it.
        world.grid.addPatterns(pattern);
        return pattern;
    }

    private static Map<IPatternDetails, BigInteger> times(IPatternDetails pattern, long times) {
        return Map.of(pattern, BigInteger.valueOf(times));
    }

    @Test
    void craftingRulesAnswerSubstitutesAndRemaindersAndThePlanTakesTheSubstitute() {
        // Profiler on without detailed counters; the counters read below are also present in that
        // mode.
        NativeVmProfiler.configure(true, false);
        try (var world = new World()) {
            var oak = world.item("oak");
            var birch = world.item("birch");
            var stick = world.item("stick");
            var bucket = world.item("bucket");
            // Milk is built with the bucket item as its last argument, which the cake rule later
            // reports as the remainder of that input.
            var milk = AEItemKey.of(new Item(world.id("milk"), 1, 0, bucket.getItem()));
            var sugar = world.item("sugar");
            var honey = world.item("honey");
            var cake = world.item("cake");
            var planks = Ingredient.of(oak.getItem(), birch.getItem());
            var sticks = crafting(world, new ShapedRecipe(world.id("sticks"), 1, 2, List.of(planks, planks),
                    new ItemStack(stick.getItem(), 4)), oak, null, null, oak);
            var cakes = crafting(world, new ShapelessRecipe(world.id("cake"), new ItemStack(cake.getItem()),
                    List.of(Ingredient.of(milk.getItem()), Ingredient.of(sugar.getItem(), honey.getItem()))), milk, sugar);

            var level = world.server.overworld();
            // capture returns one rule per pattern input. Index 0 is the upper oak cell, whose
            // ingredient takes either plank.
            var stickRule = NativeCraftingRule.capture(sticks, level)[0];
            assertEquals(new NativeCraftingRule.Decision(true, null), stickRule.evaluate(birch));
            assertEquals(new NativeCraftingRule.Decision(false, null), stickRule.evaluate(stick));
            // Each oak cell answers by its own ingredient: only the upper one takes birch.
            var oakOnly = crafting(world, new ShapedRecipe(world.id("bench"), 1, 2, List.of(planks, Ingredient.of(oak.getItem())),
                    new ItemStack(world.item("bench").getItem())), oak, null, null, oak);
            var benchRules = NativeCraftingRule.capture(oakOnly, level);
            assertEquals(new NativeCraftingRule.Decision(true, null), benchRules[0].evaluate(birch));
            assertEquals(new NativeCraftingRule.Decision(false, null), benchRules[1].evaluate(birch));
            var cakeRules = NativeCraftingRule.capture(cakes, level);
            assertEquals(new NativeCraftingRule.Decision(true, bucket), cakeRules[0].evaluate(milk));
            assertEquals(new NativeCraftingRule.Decision(true, null), cakeRules[1].evaluate(honey));

            // No oak is stocked, so sticks can only come from birch as a substitute. 8 sticks take
            // 2 crafts of 4, and each craft takes 2 cells, which uses 4 birch.
            world.grid.addStock(birch, 4);
            world.grid.addStock(milk, 2);
            world.grid.addStock(honey, 2);
            var plan = world.plan(stick, 8).exact();
            assertEquals(amounts(birch, 4), plan.usedItems());
            assertEquals(times(sticks, 2), plan.patternTimes());
            // Only honey is stocked for the sugar slot, so both cakes take it as a substitute,
            // along with one milk each.
            plan = world.plan(cake, 2).exact();
            assertEquals(amounts(milk, 2, honey, 2), plan.usedItems());
            assertEquals(times(cakes, 2), plan.patternTimes());
            // The rules answered every input: no remainder was read from the pattern.
            assertEquals(0L, lastProfile().counters().get("remainderCalls"));
        }
    }

    @Test
    void auditedToolsWearDownInClosedFormAndOtherVersionsCaptureNothing() {
        NativeVmProfiler.configure(true, false);
        ModList.get().register("gtceu", "7.5.3");
        ModList.get().register("alltheores", "2.2.4");
        try (var world = new World()) {
            var ingot = world.item("ingot");
            var plate = world.item("plate");
            // By the existing comment, one wrench lasts 1,000,000 crafts, so 3,000,000 plates wear
            // out exactly the three stocked wrenches.
            var wrench = new GTToolItem(world.id("wrench"), new ToolDefinitionBuilder().build(), 999_999, false);
            var fresh = AEItemKey.of(wrench.get());
            var platePattern = crafting(world, new ShapelessRecipe(world.id("plate"), new ItemStack(plate.getItem()),
                    List.of(Ingredient.of(wrench), Ingredient.of(ingot.getItem()))), fresh, ingot);
            world.grid.addStock(fresh, 3);
            world.grid.addStock(ingot, 3_000_000);
            // Each wrench lasts 1,000,000 crafts: three of them make 3,000,000 plates without a step per craft.
            var plan = world.plan(plate, 3_000_000).exact();
            assertEquals(amounts(fresh, 3, ingot, 3_000_000), plan.usedItems());
            assertEquals(times(platePattern, 3_000_000), plan.patternTimes());
            var counters = lastProfile().counters();
            // A single captured tool rule and fewer than 1,000 instructions show that the wear is
            // computed in closed form, not stepped once per craft.
            assertEquals(1L, counters.get("toolRules"));
            assertTrue(counters.get("instructions") < 1_000, "instructions " + counters.get("instructions"));

            var ore = world.item("ore");
            var dust = world.item("dust");
            // 150 crafts need both stocked hammers, as usedItems shows.
            var hammer = new OreHammer(world.id("hammer"), 100);
            var newHammer = AEItemKey.of(hammer.get());
            var dustPattern = crafting(world, new ShapelessRecipe(world.id("dust"), new ItemStack(dust.getItem()),
                    List.of(Ingredient.of(hammer), Ingredient.of(ore.getItem()))), newHammer, ore);
            world.grid.addStock(newHammer, 2);
            world.grid.addStock(ore, 150);
            plan = world.plan(dust, 150).exact();
            assertEquals(amounts(newHammer, 2, ore, 150), plan.usedItems());
            assertEquals(times(dustPattern, 150), plan.patternTimes());
            assertEquals(1L, lastProfile().counters().get("toolRules"));

            // Registering gtceu again replaces its version with one outside the audit. The plan
            // still makes the 3 plates, but no tool rule is captured.
            ModList.get().register("gtceu", "7.5.4");
            assertEquals(times(platePattern, 3), world.plan(plate, 3).exact().patternTimes());
            assertEquals(0L, lastProfile().counters().get("toolRules"));
        }
    }

    @Test
    void scaledPatternsCraftTheirMultipleAndAChangedContractIsRefused() throws Exception {
        NativeVmProfiler.configure(true, false);
        try (var world = new World()) {
            var ore = world.item("ore");
            var dust = world.item("dust");
            var scaled = new ScaledProcessingPattern(
                    new AEProcessingPattern(world.definition(), new GenericStack[] {stack(ore, 1)},
                            new GenericStack[] {stack(dust, 2)}), 4);
            world.grid.addPatterns(scaled);
            world.grid.addStock(ore, 100);
            // 10 dust take 2 runs of 4 x (1 ore -> 2 dust): 8 ore and 2 x (1 + 4) bytes.
            var plan = world.plan(dust, 10);
            assertEquals(amounts(ore, 8), plan.exact().usedItems());
            assertEquals(times(scaled, 2), plan.exact().patternTimes());
            assertEquals(10, plan.bytes());

            var gem = world.item("gem");
            // Outputs are unchanged, but the anonymous subclass is enough for the scaled wrapper
            // around it to be refused.
            var decorated = new AEProcessingPattern(world.definition(), new GenericStack[] {stack(ore, 1)},
                    new GenericStack[] {stack(gem, 1)}) {
                @Override public GenericStack[] getOutputs() { return super.getOutputs(); }
            };
            world.grid.addPatterns(new ScaledProcessingPattern(decorated, 2));
            // The refusal surfaces as an UnsupportedOperationException cause of the future's
            // ExecutionException, with a failed / exception profile.
            var failure = assertThrows(ExecutionException.class,
                    () -> world.start(gem, BigInteger.ONE, world.requester).get(10, TimeUnit.SECONDS));
            assertInstanceOf(UnsupportedOperationException.class, failure.getCause());
            assertEquals(List.of("failed", "exception"), List.of(lastProfile().outcome(), lastProfile().reason()));
        }
    }
}
