/*
 * Runs CraftingVM over small hand-built pattern graphs and asserts the exact plans it returns.
 * Tests add patterns with pattern(), which files them in producers, and they fill stock. vm()
 * turns producers into the VM's resolvers and sets order allocation and emitters, and plan() runs
 * one compiled request against the stock as it is at that call. Cases cover byproducts, the choice
 * between producers, emitters, craftLess, huge amounts under node and block allocation, the stock
 * guard with route reuse, demand-program ratios and tools worn down by finite use.
 */
package com.jalbeno.addon.vm;

import static org.junit.jupiter.api.Assertions.*;

import appeng.api.crafting.IPatternDetails;
import appeng.api.stacks.AEFluidKey;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.GenericStack;
import com.jalbeno.addon.compiler.PatternCompiler;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import org.junit.jupiter.api.Test;

class CraftingVMTest {
    static final Item TOOL = new Item(new ResourceLocation("t", "hammer"));
    static final AEKey ORE = item("ore"), INGOT = item("ingot"), PLATE = item("plate"), SLAG = item("slag"),
            GEAR = item("gear"), WATER = AEFluidKey.of(new ResourceLocation("t", "water")), A = item("a"),
            B = item("b"), X = item("x"), Y = item("y"), R = item("r"), DUST = item("dust");

    static AEKey item(String name) { return AEItemKey.of(new Item(new ResourceLocation("t", name))); }
    static BigInteger big(long value) { return BigInteger.valueOf(value); }

    /** An exact input of the kind the native engine's replay builds. */
    record In(AEKey key, long amount) implements PatternCompiler.DetachedInput {
        public GenericStack[] getPossibleInputs() { return new GenericStack[] { new GenericStack(key, amount) }; }
        public long getMultiplier() { return 1; }
        public AEKey craftedKey() { return key; }
        public AEKey exactKey() { return key; }
        public boolean emittable() { return false; }
        public boolean isCandidatePrepared(AEKey candidate) { return true; }
        public boolean isValid(AEKey candidate, Level level) { return key.equals(candidate); }
        public AEKey getRemainingKey(AEKey template) { return null; }
    }

    static final class Pat implements PatternCompiler.DetachedPattern {
        final IPatternDetails.IInput[] inputs; final GenericStack[] outputs;
        Pat(List<IPatternDetails.IInput> inputs, GenericStack... outputs) {
            this.inputs = inputs.toArray(IPatternDetails.IInput[]::new);
            this.outputs = outputs;
        }
        public AEItemKey getDefinition() { return null; }
        public IPatternDetails.IInput[] getInputs() { return inputs; }
        public GenericStack[] getOutputs() { return outputs; }
    }

    final Map<AEKey, List<IPatternDetails>> producers = new HashMap<>();
    final Map<AEKey, BigInteger> stock = new HashMap<>();

    /**
     * Appends the pattern under its single output, so the first pattern added for a key stays the
     * one the main resolver returns.
     */
    Pat pattern(AEKey output, long amount, IPatternDetails.IInput... inputs) {
        var pattern = new Pat(List.of(inputs), new GenericStack(output, amount));
        producers.computeIfAbsent(output, key -> new ArrayList<>()).add(pattern);
        return pattern;
    }

    CraftingVM vm(boolean order, Set<AEKey> emitters) {
        // The main resolver gives the first producer or null. The all-patterns resolver copies
        // every producer at call time, which is how the VM sees X's two routes.
        var vm = new CraftingVM(this, key -> producers.containsKey(key) ? producers.get(key).get(0) : null);
        vm.setAllPatternsResolver(key -> List.copyOf(producers.getOrDefault(key, List.of())));
        vm.setOrderAllocation(order);
        vm.setEmitterResolver(emitters::contains);
        return vm;
    }

    VmCraftingPlan plan(CraftingVM vm, AEKey root, BigInteger amount, boolean craftLess) {
        // VmSimulationState copies stock, so later puts and clears in a test only affect plans
        // made after them.
        return vm.execute(PatternCompiler.compileRequest(root, amount), new VmSimulationState(stock, true), craftLess);
    }

    VmCraftingPlan plan(AEKey root, long amount) { return plan(vm(false, Set.of()), root, big(amount), false); }

    @Test
    void twoLevelTreeUsesStockAndByproducts() {
        var gear = pattern(GEAR, 1, new In(PLATE, 2), new In(SLAG, 1));
        var plate = pattern(PLATE, 1, new In(INGOT, 2));
        // Built by hand because it has two outputs; it is registered only under INGOT, so SLAG has
        // no producer.
        var smelt = new Pat(List.of(new In(ORE, 1), new In(WATER, 1000)), new GenericStack(INGOT, 1),
                new GenericStack(SLAG, 1));
        producers.put(INGOT, List.of(smelt));
        stock.putAll(Map.of(INGOT, big(1), ORE, big(100), SLAG, big(5), WATER, big(1_000_000)));

        var plan = plan(GEAR, 3);
        // 3 gears need 6 plates, and 6 plates need 12 ingots; 1 ingot comes from stock, so there
        // are 11 smelts.
        assertEquals(Map.of(gear, big(3), plate, big(6), smelt, big(11)), plan.patternTimes());
        // The slag comes from the smelting byproduct, not from the network.
        assertEquals(Map.of(INGOT, big(1), ORE, big(11), WATER, big(11_000)), plan.usedItems().quantities());
        // 3 x (1 + 2 + 1) + 6 x (1 + 2) + 11 x (1 + 1 + 1000 x 8 / 8000)
        assertEquals(big(63), plan.bytes());
        assertFalse(plan.simulation());
        assertEquals(big(3), plan.finalOutput().amount());
    }

    @Test
    void firstProducerWithoutMissingIsKept() {
        var viaA = pattern(X, 1, new In(A, 1));
        var viaB = pattern(X, 1, new In(B, 2));
        // With 10 B in stock the B route needs 8 B and misses nothing, so it wins over the earlier
        // A route, which would miss 4 A.
        stock.put(B, big(10));
        var plan = plan(X, 4);
        assertTrue(plan.multiplePaths());
        assertEquals(Map.of(viaB, big(4)), plan.patternTimes());
        assertEquals(Map.of(B, big(8)), plan.usedItems().quantities());
        assertTrue(plan.missingItems().quantities().isEmpty());

        // With empty stock both routes miss something, so the first producer, viaA, is kept.
        stock.clear();
        plan = plan(X, 4);
        assertEquals(Map.of(viaA, big(4)), plan.patternTimes());
        assertEquals(Map.of(A, big(4)), plan.missingItems().quantities());
        assertTrue(plan.simulation());
    }

    @Test
    void emittersMissingKeysAndTheRoot() {
        var root = pattern(R, 1, new In(A, 2), new In(B, 1));
        stock.put(R, big(5));
        // A is an emitter, so its 3 x 2 = 6 are emitted rather than missing. The 5 R in stock are
        // not drawn; the 3 requested R are crafted.
        var plan = plan(vm(false, Set.of(A)), R, big(3), false);
        assertEquals(Map.of(A, big(6)), plan.emittedItems().quantities());
        assertEquals(Map.of(B, big(3)), plan.missingItems().quantities());
        assertTrue(plan.usedItems().quantities().isEmpty());
        assertEquals(Map.of(root, big(3)), plan.patternTimes());
        assertTrue(plan.simulation());
    }

    @Test
    void craftLessFindsTheLargestCompleteAmount() {
        pattern(R, 1, new In(ORE, 2));
        // At 2 ore per R, 7 ore make 3 whole R of the 5 asked for, so craftLess shrinks the plan
        // to 3.
        stock.put(ORE, big(7));
        var plan = plan(vm(false, Set.of()), R, big(5), true);
        assertEquals(big(3), plan.finalOutput().amount());
        assertEquals(Map.of(ORE, big(6)), plan.usedItems().quantities());
        assertFalse(plan.simulation());

        stock.clear();
        // With no ore not even one R is complete, so the full 5 stay and 10 ore are missing.
        plan = plan(vm(false, Set.of()), R, big(5), true);
        assertEquals(big(5), plan.finalOutput().amount());
        assertEquals(Map.of(ORE, big(10)), plan.missingItems().quantities());
    }

    /** R needs 6 X; X makes 4 from 3 Y; Y makes 4 from 1 ore. */
    void chain() {
        pattern(R, 1, new In(X, 6));
        pattern(X, 4, new In(Y, 3));
        pattern(Y, 4, new In(ORE, 1));
    }

    @Test
    void hugeRequestsStayExactAndOrderAllocationMatchesNodes() {
        chain();
        var huge = BigInteger.TWO.pow(200);
        // Each R needs 9/8 ore, so 2^201 ore covers even 2^200 + 3 R.
        stock.put(ORE, huge.shiftLeft(1));
        // Per R the chain takes 3/2 X crafts and 9/8 Y crafts, so the crafts are whole only at
        // multiples of 8: 16 is one, while 7 and 2^200 + 3 are not.
        for (var amount : List.of(big(7), big(16), huge.add(big(3)))) {
            var nodes = vm(false, Set.of());
            var blocks = vm(true, Set.of());
            var expected = plan(nodes, R, amount, false);
            // Block allocation must give exactly the node plan, and only the block VM compiles
            // aggregated blocks.
            assertEquals(expected, plan(blocks, R, amount, false));
            assertTrue(blocks.aggregatedBlocks() > 0);
            assertEquals(0, nodes.aggregatedBlocks());
            assertTrue(nodes.instructions() < 100, "no iteration over amounts");
        }
        var plan = plan(vm(true, Set.of()), R, huge, false);
        // 2^200 R need 3 x 2^200 / 2 X crafts and 9 x 2^200 / 8 Y crafts, all whole.
        assertEquals(huge.multiply(big(9)).shiftRight(3), plan.usedItems().quantities().get(ORE));
        // At 61/4 bytes per R, 2^200 R cost 61 x 2^198.
        assertEquals(huge.multiply(big(61)).shiftRight(2), plan.bytes());
        assertEquals(huge, plan.finalOutput().amount());
    }

    @Test
    void stockGuardAndRouteReuse() {
        chain();
        // 16 R need 96 X, so X's 2 in stock run short. The 94 X left to make take 24 X crafts, 18
        // Y crafts and 18 ore.
        stock.putAll(Map.of(ORE, big(100), X, big(2)));
        var first = vm(true, Set.of());
        var ids = new IdentityHashMap<IPatternDetails, String>();
        // Each pattern id is its first producer's output key as a string; the first run gets no
        // routes to reuse.
        producers.forEach((key, list) -> ids.put(list.get(0), key.toString()));
        first.setValidatedRoutes(null, ids);
        var plan = plan(first, R, big(16), false);
        var guard = first.stockGuard();
        // 1000 ore is at least the 18 drawn and X keeps exactly 2, so this stock passes; X at 3
        // fails as short, and ore at 1 fails as drawn.
        assertTrue(guard.accepts(Map.of(ORE, big(1000), X, big(2))));
        assertEquals(new VmStockGuard.Rejection("short", X), guard.rejection(Map.of(ORE, big(100), X, big(3))));
        assertEquals("drawn", guard.rejection(Map.of(ORE, big(1), X, big(2))).kind());

        var second = vm(true, Set.of());
        second.setValidatedRoutes(first.routes(), ids);
        assertEquals(plan, plan(second, R, big(16), false));
        assertTrue(second.reusedRoutes() > 0);
    }

    @Test
    void demandProgramRatiosBytesAndPeriod() {
        chain();
        var root = producers.get(R).get(0);
        var known = new HashMap<AEKey, List<IPatternDetails>>();
        // Ratios are per R craft: 6 X is 6/4 = 3/2 X crafts, which need 9/2 Y, that is 9/8 Y
        // crafts and so 9/8 ore.
        var compiler = new VmDemandProgram.Compiler(known, key -> producers.getOrDefault(key, List.of()), () -> {});
        var program = compiler.getExpanded(root, key -> false);
        assertEquals(new VmDemandProgram.Ratio(big(3), big(2)), program.crafts.get(producers.get(X).get(0)));
        assertEquals(new VmDemandProgram.Ratio(big(9), big(8)), program.needs.get(ORE));
        // 8 is the least common denominator of 3/2 and 9/8.
        assertEquals(big(8), program.period);
        assertEquals(new VmByteCost(big(61), big(4)), program.bytes);
        assertEquals(Map.of(R, VmDemandProgram.Ratio.of(BigInteger.ONE)), program.outputs);

        // A second producer for Y makes the compiler return null.
        pattern(Y, 1, new In(A, 1));
        assertNull(new VmDemandProgram.Compiler(new HashMap<>(), key -> producers.getOrDefault(key, List.of()),
                () -> {}).getExpanded(root, key -> false));
        producers.get(Y).remove(1);
        // Once that producer is removed, making ORE from X closes the loop X, Y, ORE, X, and null
        // comes back again.
        pattern(ORE, 1, new In(X, 1));
        assertNull(new VmDemandProgram.Compiler(new HashMap<>(), key -> producers.getOrDefault(key, List.of()),
                () -> {}).getExpanded(root, key -> false));
    }

    /**
     * Damage 0 uses no tag, so a fresh tool equals the key ToolIn offers and damage() reads 0.
     */
    static AEKey tool(int damage) {
        var tag = new CompoundTag();
        tag.m_128405_("Damage", damage);
        return AEItemKey.of(TOOL, damage == 0 ? null : tag);
    }

    static int damage(AEKey key) {
        var tag = ((AEItemKey) key).getTag();
        return tag == null ? 0 : tag.m_128451_("Damage");
    }

    /** A hammer lasting 4 uses, worn down by each craft. */
    record ToolIn() implements PatternCompiler.DetachedInput {
        public GenericStack[] getPossibleInputs() { return new GenericStack[] { new GenericStack(tool(0), 1) }; }
        public long getMultiplier() { return 1; }
        public AEKey craftedKey() { return tool(0); }
        public AEKey exactKey() { return null; }
        public boolean emittable() { return false; }
        public boolean isCandidatePrepared(AEKey candidate) { return true; }
        /**
         * The tool item fits at any damage, so worn tools in stock are accepted too.
         */
        public boolean isValid(AEKey candidate, Level level) {
            return candidate instanceof AEItemKey key && key.getItem() == TOOL;
        }
        /**
         * Each craft adds one damage; the fourth use, made at damage 3, breaks the tool.
         */
        public AEKey getRemainingKey(AEKey template) { return damage(template) == 3 ? null : tool(damage(template) + 1); }
        /**
         * Works in closed form over one tool: tool(1) has 3 uses left, 2 of them leave tool(3),
         * and all 3 leave nothing.
         */
        public PatternCompiler.FiniteUse finiteUse(AEKey key) {
            return new PatternCompiler.FiniteUse() {
                public BigInteger uses() { return big(4 - damage(key)); }
                public AEKey after(BigInteger used) { return used.equals(uses()) ? null : tool(damage(key) + used.intValue()); }
            };
        }
    }

    @Test
    void finiteUseWearsToolsInClosedForm() {
        pattern(DUST, 1, new ToolIn(), new In(ORE, 1));
        // The parent takes the worn tool the dust crafts leave behind.
        pattern(R, 1, new In(DUST, 10), new In(tool(2), 1));
        // Ten dust crafts use up two fresh tools and 2 uses of a third, which is left at damage 2
        // for the parent, so 3 tools and 10 ore are used.
        stock.putAll(Map.of(ORE, big(100), tool(0), big(5)));
        var vm = vm(false, Set.of());
        var plan = plan(vm, R, big(1), false);
        assertEquals(Map.of(ORE, big(10), tool(0), big(3)), plan.usedItems().quantities());
        assertTrue(plan.missingItems().quantities().isEmpty());
        assertTrue(vm.skippedIterations() > 0);

        // Replaces R's first producer in place, so the new VM built by plan(R, 1) resolves 12 dust
        // per R.
        producers.get(R).set(0, new Pat(List.of(new In(DUST, 12), new In(tool(2), 1)), new GenericStack(R, 1)));
        plan = plan(R, 1);
        // 12 uses break all 3 tools, so nothing is left for the parent.
        assertEquals(Map.of(tool(2), big(1)), plan.missingItems().quantities());
    }
}
