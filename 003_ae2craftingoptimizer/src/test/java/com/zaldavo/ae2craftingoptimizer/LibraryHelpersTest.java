/*
 * Unit tests for helper classes: exact CPU capacity lookup and plan validation in
 * CapacityOnlySubmission, reflective calls through MethodHandleInvocationCache, input template
 * ordering, crafting remainders and the server-thread check for plan capture. The nested CPU
 * classes answer duck-typed capacity getters, and the Plan record implements
 * BigCapacityCraftingPlan purely through its component accessors. The public methods declared
 * directly on this class exist only as invocation targets for the cache test. Tests that change
 * system properties or cache state restore them in finally blocks.
 */
package com.zaldavo.ae2craftingoptimizer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import appeng.api.config.Actionable;
import appeng.api.crafting.IPatternDetails;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.GenericStack;
import appeng.api.stacks.KeyCounter;
import appeng.crafting.execution.InputTemplate;
import appeng.crafting.inv.ICraftingInventory;
import appeng.crafting.pattern.AEProcessingPattern;

import com.zaldavo.ae2craftingoptimizer.engine.BigCapacityCraftingPlan;
import com.zaldavo.ae2craftingoptimizer.integration.CapacityOnlySubmission;
import com.zaldavo.ae2craftingoptimizer.optimization.CraftingExecutionRemainders;
import com.zaldavo.ae2craftingoptimizer.optimization.CraftingExecutionTemplates;
import com.zaldavo.ae2craftingoptimizer.optimization.MethodHandleInvocationCache;
import com.zaldavo.ae2craftingoptimizer.optimization.ServerPlanningThreadGuard;

import java.lang.reflect.InvocationTargetException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.StreamSupport;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import org.junit.jupiter.api.Test;

public class LibraryHelpersTest {
    /**
     * Its getter returns 10^30, which exceeds any long, so a correct result proves the exact
     * getter is preferred over the native long.
     */
    public static final class CcbCpu {
        public BigInteger ccb$getExactStorageCapacity() { return BigInteger.TEN.pow(30); }
    }

    /**
     * Returns whatever it was built with, or throws it when it is a RuntimeException. This lets
     * the test feed null, negative, wrongly typed and failing answers.
     */
    public static final class InsaneCpu {
        final Object value;
        InsaneCpu(Object value) { this.value = value; }
        public Object insaneae$exactStorageCapacity() {
            if (value instanceof RuntimeException failure) throw failure;
            return value;
        }
    }

    /**
     * The record's component names match the plan interface's methods, so each component serves as
     * the implementation.
     */
    record Plan(GenericStack finalOutput, long bytes, boolean simulation, boolean multiplePaths, KeyCounter usedItems,
            KeyCounter emittedItems, KeyCounter missingItems, Map<IPatternDetails, Long> patternTimes, BigInteger exactBytes)
            implements BigCapacityCraftingPlan {
    }

    private static final AEItemKey IRON = AEItemKey.of(new Item(new ResourceLocation("t", "iron")));
    private static final AEItemKey GOLD = AEItemKey.of(new Item(new ResourceLocation("t", "gold")));

    private static KeyCounter counter(AEKey key, long amount) {
        var counter = new KeyCounter();
        counter.add(key, amount);
        return counter;
    }

    @Test
    void capacityComesFromAnExactGetterOrTheNativeLong() {
        // Either getter name is honoured. An object with neither getter falls back to the native
        // long, 5 here.
        assertEquals(BigInteger.TEN.pow(30), CapacityOnlySubmission.availableCapacity(new CcbCpu(), 5));
        assertEquals(BigInteger.valueOf(7), CapacityOnlySubmission.availableCapacity(new InsaneCpu(BigInteger.valueOf(7)), 5));
        assertEquals(BigInteger.valueOf(5), CapacityOnlySubmission.availableCapacity(new Object(), 5));
        // Null, a negative BigInteger, a boxed Long instead of a BigInteger, and a thrown
        // exception are all reported as IllegalStateException.
        for (Object cpu : List.of(new InsaneCpu(null), new InsaneCpu(BigInteger.valueOf(-1)), new InsaneCpu(7L),
                new InsaneCpu(new IllegalStateException("boom")))) {
            assertThrows(IllegalStateException.class, () -> CapacityOnlySubmission.availableCapacity(cpu, 5));
        }
        // The native fallback is rejected too when it is negative.
        assertThrows(IllegalStateException.class, () -> CapacityOnlySubmission.availableCapacity(new Object(), -1));
    }

    @Test
    void executionPlanChecksTheExactPlanAndConvertsIt() {
        // Pattern turning 1 gold into 1 iron; the good plan below runs it 3 times, using 3 gold
        // for 3 iron at 100 exact bytes.
        var pattern = new AEProcessingPattern(IRON, new GenericStack[] {new GenericStack(GOLD, 1)}, new GenericStack[] {new GenericStack(IRON, 1)});
        var good = new Plan(new GenericStack(IRON, 3), 100, false, true, counter(GOLD, 3), counter(IRON, 0),
                counter(GOLD, 0), Map.of(pattern, 3L), BigInteger.valueOf(100));
        // Capacity exactly equal to the plan's 100 exact bytes is accepted, and every field
        // carries over to the converted plan.
        var converted = CapacityOnlySubmission.executionPlan(good, BigInteger.valueOf(100));
        assertEquals(new GenericStack(IRON, 3), converted.finalOutput());
        assertEquals(100, converted.bytes());
        assertFalse(converted.simulation());
        assertTrue(converted.multiplePaths());
        assertEquals(3, converted.usedItems().get(GOLD));
        assertTrue(converted.missingItems().isEmpty());
        assertEquals(Map.of(pattern, 3L), converted.patternTimes());

        // Each refusal changes one thing in the good plan. Here capacity 99 is one short of the
        // 100 exact bytes; below come a simulation plan, 1 missing gold, a pattern run 0 times and
        // a used count of -1.
        assertRefused("Insufficient exact CPU capacity", good, BigInteger.valueOf(99));
        assertRefused("Incomplete capacity-only plan", new Plan(good.finalOutput(), 100, true, false, good.usedItems(),
                good.emittedItems(), good.missingItems(), good.patternTimes(), good.exactBytes()), BigInteger.valueOf(100));
        assertRefused("Capacity-only plan still has missing items", new Plan(good.finalOutput(), 100, false, false,
                good.usedItems(), good.emittedItems(), counter(GOLD, 1), good.patternTimes(), good.exactBytes()), BigInteger.valueOf(100));
        assertRefused("Invalid native pattern count", new Plan(good.finalOutput(), 100, false, false, good.usedItems(),
                good.emittedItems(), good.missingItems(), Map.of(pattern, 0L), good.exactBytes()), BigInteger.valueOf(100));
        assertRefused("Negative native item count", new Plan(good.finalOutput(), 100, false, false, counter(GOLD, -1),
                good.emittedItems(), good.missingItems(), good.patternTimes(), good.exactBytes()), BigInteger.valueOf(100));
    }

    /**
     * Checks both the exception type and its exact message, so each case proves which check
     * refused it.
     */
    private static void assertRefused(String message, Plan plan, BigInteger capacity) {
        assertEquals(message, assertThrows(IllegalArgumentException.class,
                () -> CapacityOnlySubmission.executionPlan(plan, capacity)).getMessage());
    }

    public static String greet() { return "hello"; }

    /**
     * For the cache test, 3L + 4 + "3" sums to 10. The long and int parameters make the cache
     * unbox a Long and an Integer.
     */
    public static long sum(long a, int b, String c) { return a + b + Long.parseLong(c); }

    public String name() { return "instance"; }

    public String join(String a, Object b) { return a + b; }

    public static void fail(String reason) { throw new IllegalStateException(reason); }

    @Test
    void methodHandleCacheInvokesLikeReflectionWithTheSettingOnOrOff() throws Exception {
        var type = LibraryHelpersTest.class;
        try {
            // Runs under both settings of the property. The cache is cleared each time so no
            // handle built under the other setting is reused.
            for (String setting : List.of("true", "false")) {
                System.setProperty("aco.useAe2OverclockMethodHandles", setting);
                MethodHandleInvocationCache.clear();
                // Two rounds, so the second round goes through entries the first round cached.
                for (int round = 0; round < 2; round++) {
                    // A null argument array is accepted for a no-argument static method.
                    assertEquals("hello", MethodHandleInvocationCache.invoke(type.getMethod("greet"), null, null));
                    assertEquals(10L, MethodHandleInvocationCache.invoke(type.getMethod("sum", long.class, int.class, String.class),
                            null, new Object[] {3L, 4, "3"}));
                    assertEquals("instance", MethodHandleInvocationCache.invoke(type.getMethod("name"), this, new Object[0]));
                    assertEquals("a1", MethodHandleInvocationCache.invoke(type.getMethod("join", String.class, Object.class),
                            this, new Object[] {"a", 1}));
                    // As with Method.invoke, the target's own exception comes back wrapped in
                    // InvocationTargetException, and its cause keeps the original type and
                    // message.
                    var thrown = assertThrows(InvocationTargetException.class,
                            () -> MethodHandleInvocationCache.invoke(type.getMethod("fail", String.class), null, new Object[] {"no"}));
                    assertInstanceOf(IllegalStateException.class, thrown.getCause());
                    assertEquals("no", thrown.getCause().getMessage());
                }
            }
        } finally {
            System.clearProperty("aco.useAe2OverclockMethodHandles");
            MethodHandleInvocationCache.clear();
        }
    }

    @Test
    void templatesFollowPossibleInputsThenFuzzyOrderSkippingInvalidKeys() {
        // Two more keys of the same item that differ only by tag, so the fuzzy lookup can return
        // three variants of IRON.
        var damaged = AEItemKey.of(IRON.getItem(), tag(1));
        var broken = AEItemKey.of(IRON.getItem(), tag(2));
        // Fuzzy lookup returns IRON and its two tagged variants for IRON, GOLD alone for GOLD, and
        // nothing for any other key.
        ICraftingInventory inventory = new ICraftingInventory() {
            @Override public void insert(AEKey what, long amount, Actionable mode) { }
            @Override public long extract(AEKey what, long amount, Actionable mode) { return 0; }
            @Override public Iterable<AEKey> findFuzzyTemplates(AEKey input) {
                return input.equals(IRON) ? List.of(IRON, damaged, broken) : input.equals(GOLD) ? List.of(GOLD) : List.of();
            }
        };
        // With broken marked invalid, IRON x2 yields IRON then damaged, both at amount 2. The
        // amount comes from the possible input, and broken is skipped.
        var single = input(new GenericStack[] {new GenericStack(IRON, 2)}, broken);
        assertEquals(List.of(new InputTemplate(IRON, 2), new InputTemplate(damaged, 2)), list(CraftingExecutionTemplates.get(inventory, single, null)));
        var grouped = input(new GenericStack[] {new GenericStack(GOLD, 1), new GenericStack(AEItemKey.of(new Item(new ResourceLocation("t", "none"))), 1),
                new GenericStack(IRON, 3)}, damaged);
        var templates = CraftingExecutionTemplates.get(inventory, grouped, null);
        // Traced: GOLD matches itself (1), the "none" item has no fuzzy matches and adds nothing,
        // and IRON yields IRON and broken at 3, with damaged now invalid. Order follows the
        // possible inputs, then the fuzzy order within each.
        assertEquals(List.of(new InputTemplate(GOLD, 1), new InputTemplate(IRON, 3), new InputTemplate(broken, 3)), list(templates));
        // The returned Iterable can be walked more than once with the same result.
        assertEquals(list(templates), list(templates));
        assertEquals(List.of(), list(CraftingExecutionTemplates.get(inventory, input(new GenericStack[] {new GenericStack(
                AEItemKey.of(new Item(new ResourceLocation("t", "none"))), 1)}, null), null)));
    }

    /**
     * Builds a tag that stores the given number under "Damage", giving keys of the same item
     * distinct identities.
     */
    private static CompoundTag tag(int damage) {
        var tag = new CompoundTag();
        tag.m_128405_("Damage", damage);
        return tag;
    }

    private static List<InputTemplate> list(Iterable<InputTemplate> templates) {
        return StreamSupport.stream(templates.spliterator(), false).toList();
    }

    /**
     * Every key is valid except invalid. When invalid is null nothing is excluded, because a key
     * never equals null.
     */
    private static IPatternDetails.IInput input(GenericStack[] possible, AEKey invalid) {
        return new IPatternDetails.IInput() {
            @Override public GenericStack[] getPossibleInputs() { return possible; }
            @Override public long getMultiplier() { return 1; }
            @Override public boolean isValid(AEKey key, Level level) { return !key.equals(invalid); }
            @Override public AEKey getRemainingKey(AEKey template) { return null; }
        };
    }

    @Test
    void remaindersComeFromPlainItemsOnly() {
        var bucket = new Item(new ResourceLocation("t", "bucket"));
        var milk = new Item(new ResourceLocation("t", "milk"), 1, 0, bucket);
        // The milk item is built with bucket as its third constructor argument, and its remainder
        // is a stack of that bucket.
        assertSame(bucket, CraftingExecutionRemainders.remainder(AEItemKey.of(milk)).m_41720_());
        // An item with no remainder gets back this exact shared ItemStack instance, not a new
        // stack.
        assertSame(ItemStack.f_41583_, CraftingExecutionRemainders.remainder(IRON));
        assertTrue(CraftingExecutionRemainders.nativeItem(milk));
        var hooked = new Item(new ResourceLocation("t", "hooked")) {
            @Override public boolean hasCraftingRemainingItem(ItemStack stack) { return true; }
        };
        // Overriding hasCraftingRemainingItem makes an item count as non-native, even though plain
        // items count as native.
        assertFalse(CraftingExecutionRemainders.nativeItem(hooked));
        assertFalse(CraftingExecutionRemainders.nativeRecipe(null));
    }

    @Test
    void planningIsCapturedOnlyOnTheLevelsServerThread() {
        // Capture is refused for a null level, for a level with no server, and for a server's
        // level when called off that server's thread.
        assertFalse(ServerPlanningThreadGuard.canCapture(null));
        assertFalse(ServerPlanningThreadGuard.canCapture(new Level() { }));
        var server = new MinecraftServer();
        server.start();
        try {
            assertFalse(ServerPlanningThreadGuard.canCapture(server.overworld()));
            var onServer = new ArrayList<Boolean>();
            // The server is passed as the Executor, so the check runs on its thread. join() waits
            // for it and rethrows any failure, so the list holds exactly one result.
            java.util.concurrent.CompletableFuture.runAsync(() -> onServer.add(ServerPlanningThreadGuard.canCapture(server.overworld())), server).join();
            assertEquals(List.of(true), onServer);
        } finally {
            // Stopping in finally shuts the server down even when an assertion fails.
            server.stop();
        }
    }
}
