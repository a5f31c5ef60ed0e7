/*
 * Tests what agent-applied mixins do to AE2, GTCEu and MEGA Cells classes. With counted transfers
 * on, the grid's machine sets and KeyCounter's per-key index are reused. The pattern provider
 * queries only the storage strategies a push needs. The craft amount field accepts expressions and
 * units, and the recipe database counts revisions. MEGA Cells' platform class binds to its own mod
 * context. Most tests switch counted transfers on or off through TestWorld.counted(flag, body).
 * Tests that touch global mod state restore the active container and registrations in finally.
 */
package com.zaldavo.ae2craftingoptimizer;

import static com.zaldavo.ae2craftingoptimizer.TestWorld.counted;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import appeng.api.behaviors.ExternalStorageStrategy;
import appeng.api.config.Actionable;
import appeng.api.crafting.IPatternDetails;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEFluidKey;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.AEKeyType;
import appeng.api.stacks.GenericStack;
import appeng.api.stacks.KeyCounter;
import appeng.api.storage.MEStorage;
import appeng.client.gui.NumberEntryType;
import appeng.client.gui.me.crafting.CraftAmountScreen;
import appeng.client.gui.widgets.NumberEntryWidget;
import appeng.core.localization.GuiText;
import appeng.helpers.patternprovider.PatternProviderLogic;
import appeng.me.Grid;

import com.gregtechceu.gtceu.api.recipe.GTRecipe;
import com.gregtechceu.gtceu.api.recipe.lookup.RecipeDB;
import com.gregtechceu.gtceu.integration.ae2.machine.MEPatternBufferPartMachine;
import com.zaldavo.ae2craftingoptimizer.api.batch.CountedPatternBatchTarget;
import com.zaldavo.ae2craftingoptimizer.gtceu.GTRecipeDbView;
import com.zaldavo.ae2craftingoptimizer.optimization.PatternTargetQueryScope;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.OptionalLong;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraftforge.fml.ModContainer;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import org.junit.jupiter.api.Test;

/** The mixins' jobs, seen through the host classes as the agent transformed them. */
class MixinHostsTest {
    /**
     * Empty class used only as a machine type key for the grid lookup.
     */
    static final class Machine {
    }

    /**
     * With counted transfers on, getMachines hands back the same set instance until the grid
     * changes. After an add or remove it hands back a new set reflecting the change. With the mode
     * off, every call returns a new set.
     */
    @Test
    void gridMachinesComeFromTheLookupWhileCountedTransfersAreOn() {
        var grid = new Grid();
        var a = new Machine();
        var b = new Machine();
        grid.add(a);
        counted(true, () -> {
            Set<Machine> first = grid.getMachines(Machine.class);
            assertSame(first, grid.getMachines(Machine.class));
            // Adding b must replace the cached set, since first predates b.
            grid.add(b);
            Set<Machine> added = grid.getMachines(Machine.class);
            assertEquals(Set.of(a, b), added);
            assertSame(added, grid.getMachines(Machine.class));
            grid.remove(a);
            assertEquals(Set.of(b), grid.getMachines(Machine.class));
        });
        // Outside the counted mode no set is reused, so two calls return different instances.
        counted(false, () -> assertNotSame(grid.getMachines(Machine.class), grid.getMachines(Machine.class)));
    }

    @Test
    void countedTransferMixinsApplyToTheirTargets() throws Exception {
        // The mixins make both pattern hosts implement the counted batch interface.
        assertTrue(CountedPatternBatchTarget.class.isAssignableFrom(PatternProviderLogic.class));
        assertTrue(CountedPatternBatchTarget.class.isAssignableFrom(MEPatternBufferPartMachine.class));
        // For both GTCEu slot handlers, only the presence of a declared method named with
        // aco$shared is checked, by reflection.
        for (String handler : List.of("SlotFluidRecipeHandler", "SlotItemRecipeHandler")) {
            Class<?> type = Class.forName("com.gregtechceu.gtceu.integration.ae2.machine.trait.InternalSlotRecipeHandler$" + handler);
            assertTrue(Arrays.stream(type.getDeclaredMethods()).anyMatch(method -> method.getName().contains("aco$shared")));
        }
    }

    /** A key of another class, counting how often its primary key is asked for. */
    static final class CountingKey extends AEKey {
        /**
         * Counts getPrimaryKey calls, which primaryKeyCalls compares with the mode on and off.
         */
        int calls;
        @Override public Object getPrimaryKey() { calls++; return CountingKey.class; }
        @Override public ResourceLocation getId() { return new ResourceLocation("aco_test", "counting"); }
        @Override public AEKeyType getType() { return AEKeyType.items(); }
        @Override protected CompoundTag toTag() { return new CompoundTag(); }
        /**
         * Identity equality with a constant hash means only this one instance matches itself in
         * the counter.
         */
        @Override public boolean equals(Object other) { return other == this; }
        @Override public int hashCode() { return 1; }
    }

    /**
     * Adds the key twice and reads it once, then returns how often its primary key was asked for
     * during that work.
     */
    private static int primaryKeyCalls(boolean on) {
        var key = new CountingKey();
        counted(on, () -> {
            var counter = new KeyCounter();
            counter.add(key, 1);
            counter.add(key, 1);
            assertEquals(2, counter.get(key));
        });
        return key.calls;
    }

    @Test
    void keyCounterReusesThePrimaryKeysIndexForPlainKeys() throws Exception {
        // The KeyCounter mixin must be present, found by the suffix of its added method's name.
        assertTrue(Arrays.stream(KeyCounter.class.getDeclaredMethods())
                .anyMatch(method -> method.getName().endsWith("aco$reuseNativeExecutionIndex")));
        // The private lists map is read by reflection, to count how many per-primary-key groups
        // the counter built.
        Field lists = KeyCounter.class.getDeclaredField("lists");
        lists.setAccessible(true);
        var item = new Item(new ResourceLocation("aco_test", "gear"));
        var tag = new CompoundTag();
        tag.putString("k", "v");
        var plain = AEItemKey.of(item);
        var tagged = AEItemKey.of(item, tag);
        // Sums: plain gear 5 + 2 = 7, tagged gear 3, water 1000 + 500 = 1500. Both gear keys share
        // the gear item, so only two groups are expected: gear and water.
        counted(true, () -> {
            var counter = new KeyCounter();
            counter.add(plain, 5);
            counter.add(tagged, 3);
            counter.add(plain, 2);
            counter.add(AEFluidKey.of(new ResourceLocation("aco_test", "water")), 1000);
            counter.add(AEFluidKey.of(new ResourceLocation("aco_test", "water")), 500);
            assertEquals(7, counter.get(plain));
            assertEquals(3, counter.get(tagged));
            assertEquals(1500, counter.get(AEFluidKey.of(new ResourceLocation("aco_test", "water"))));
            try {
                assertEquals(2, ((Map<?, ?>) lists.get(counter)).size());
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
        // For a key of its own class, the counted mode must ask for the primary key exactly as
        // often as the normal path.
        assertEquals(primaryKeyCalls(false), primaryKeyCalls(true));
    }

    /**
     * A pattern with no inputs or outputs. Its push either throws or falls through to the
     * interface's default behaviour.
     */
    private static IPatternDetails pattern(boolean throwing) {
        return new IPatternDetails() {
            @Override public AEItemKey getDefinition() { return null; }
            @Override public IInput[] getInputs() { return new IInput[0]; }
            @Override public GenericStack[] getOutputs() { return new GenericStack[0]; }
            @Override public void pushInputsToExternalInventory(KeyCounter[] inputs, PatternInputSink sink) {
                if (throwing) throw new IllegalStateException("push failed");
                IPatternDetails.super.pushInputsToExternalInventory(inputs, sink);
            }
        };
    }

    @Test
    void anItemOnlyPushCreatesNoFluidWrapper() throws Exception {
        // Counts how often each storage strategy is asked to create a wrapper.
        var items = new AtomicInteger();
        var fluids = new AtomicInteger();
        // A sink that accepts the full amount of anything.
        MEStorage sink = new MEStorage() {
            @Override public long insert(AEKey what, long amount, Actionable mode, IActionSource source) { return amount; }
        };
        ExternalStorageStrategy fluidStrategy = (extractableOnly, callback) -> { fluids.incrementAndGet(); return sink; };
        // LinkedHashMap keeps items ahead of fluids, so the strategies are offered in a fixed
        // order.
        Map<AEKeyType, ExternalStorageStrategy> strategies = new LinkedHashMap<>();
        strategies.put(AEKeyType.items(), (extractableOnly, callback) -> { items.incrementAndGet(); return sink; });
        strategies.put(AEKeyType.fluids(), fluidStrategy);
        var logic = new PatternProviderLogic(() -> true, () -> null);
        logic.setTarget(Direction.NORTH, strategies);
        var pattern = pattern(false);
        var failing = pattern(true);
        logic.addPattern(pattern);
        logic.addPattern(failing);
        var inputs = new KeyCounter();
        inputs.add(AEItemKey.of(new Item(new ResourceLocation("aco_test", "plate"))), 2);

        // Pushing only items asks the item strategy once and never creates a fluid wrapper.
        assertTrue(logic.pushPattern(pattern, new KeyCounter[] {inputs}));
        assertEquals(List.of(1, 0), List.of(items.get(), fluids.get()));
        // A push that throws still closes its scope: a new owner is then told every type is needed.
        assertThrows(IllegalStateException.class, () -> logic.pushPattern(failing, new KeyCounter[] {inputs}));
        Object owner = new Object();
        PatternTargetQueryScope.bind(owner);
        // A new owner bound to the scope reports the fluid strategy as needed. This shows the
        // failed push left no stale item-only scope behind.
        assertTrue(PatternTargetQueryScope.needs(owner, strategies, fluidStrategy));

        // The private target cache is built and queried by reflection, outside any scope.
        Class<?> cache = Class.forName("appeng.helpers.patternprovider.PatternProviderTargetCache");
        var create = cache.getDeclaredConstructor(Map.class);
        Method find = cache.getDeclaredMethod("find");
        create.setAccessible(true);
        find.setAccessible(true);
        assertNotNull(find.invoke(create.newInstance(strategies)));
        // The failing push and the cache lookup together asked the item strategy twice more and
        // the fluid strategy once, reaching 3 and 1.
        assertEquals(List.of(3, 1), List.of(items.get(), fluids.get()));
    }

    @Test
    void craftAmountScreenTakesExactAmounts() {
        NumberEntryWidget widget = new CraftAmountScreen(NumberEntryType.UNITLESS).getAmountToCraft();
        var field = widget.getTextField();
        // The expression =2^10*3 evaluates to 1024 × 3 = 3072. It shows in the normal colour, with
        // a tooltip giving the grouped amount.
        field.m_94144_("=2^10*3");
        assertEquals(OptionalLong.of(3072), widget.getLongValue());
        assertEquals(0xE0E0E0, field.textColor());
        assertEquals("3,072", field.tooltipMessage().get(0).getString());
        // 2^63 is one more than Long.MAX_VALUE, so no long value is reported.
        field.m_94144_("2^63");
        assertEquals(OptionalLong.empty(), widget.getLongValue());
        field.m_94144_("1");
        // Starting from 1, adding 10 yields 10. Subtracting 100 then stops at 1 rather than going
        // to zero or below.
        widget.addQty(10);
        assertEquals(OptionalLong.of(10), widget.getLongValue());
        widget.addQty(-100);
        assertEquals(OptionalLong.of(1), widget.getLongValue());
        // An unfinished expression turns the text red and shows the invalid-number tooltip.
        field.m_94144_("2*");
        assertEquals(0xFF0000, field.textColor());
        assertEquals(GuiText.InvalidNumber.text().getString(), field.tooltipMessage().get(0).getString());

        // With 1000 units per "B", 1.5 becomes 1.5 × 1000 = 1500. The tooltip echoes the amount as
        // entered.
        NumberEntryWidget buckets = new CraftAmountScreen(new NumberEntryType(1000, "B")).getAmountToCraft();
        buckets.getTextField().m_94144_("1.5");
        assertEquals(OptionalLong.of(1500), buckets.getLongValue());
        assertEquals("1.5", buckets.getTextField().tooltipMessage().get(0).getString());
    }

    @Test
    void recipeDbRevisionMovesOncePerAcceptedRecipeAndOnEveryClear() {
        var db = new RecipeDB();
        var view = (GTRecipeDbView) db;
        var a = new GTRecipe(new ResourceLocation("aco_test", "a"));
        var b = new GTRecipe(new ResourceLocation("aco_test", "b"));
        // The first accepted add of a moves the revision to 1. Adding a again under "y" still
        // returns true but does not move it, and b under the taken "x" is refused.
        assertTrue(db.add(a, List.of("x")));
        assertTrue(db.add(a, List.of("y")));
        assertFalse(db.add(b, List.of("x")));
        assertEquals(1, view.aco$recipeRevision());
        List<?> snapshot = view.aco$acceptedRecipes();
        assertTrue(db.add(b, List.of("z")));
        assertEquals(2, view.aco$recipeRevision());
        // The snapshot taken before b was added still holds only a, so it does not follow later
        // changes.
        assertEquals(List.of(a), snapshot);
        assertEquals(Set.of(a, b), Set.copyOf(view.aco$acceptedRecipes()));
        // Every clear moves the revision, even on an already empty database, so two clears take it
        // from 2 to 4.
        db.clear();
        db.clear();
        assertEquals(4, view.aco$recipeRevision());
        assertEquals(List.of(), view.aco$acceptedRecipes());
    }

    /** Initialises MEGA Cells' platform class afresh, in a loader of its own (so the agent transforms it again). */
    private static Class<?> freshForgePlatform() throws Exception {
        String name = "gripe._90.megacells.forge.ForgePlatform";
        ClassLoader parent = MixinHostsTest.class.getClassLoader();
        byte[] bytes;
        // The class bytes are read from the parent's resources so the class can be defined again
        // in a separate loader.
        try (InputStream in = parent.getResourceAsStream(name.replace('.', '/') + ".class")) {
            bytes = in.readAllBytes();
        }
        // Only the named class is defined here, and everything else is delegated to the parent.
        // Each call therefore gets a new class and runs its static initializer again.
        ClassLoader own = new ClassLoader(parent) {
            @Override protected Class<?> loadClass(String className, boolean resolve) throws ClassNotFoundException {
                if (!className.equals(name)) return super.loadClass(className, resolve);
                // Taking the class-loading lock and checking findLoadedClass first keeps the class
                // from being defined twice in this loader.
                synchronized (getClassLoadingLock(className)) {
                    Class<?> loaded = findLoadedClass(className);
                    return loaded != null ? loaded : defineClass(className, bytes, 0, bytes.length);
                }
            }
        };
        // Initialising at load runs the static initializer here, so a failure in it surfaces as
        // ExceptionInInitializerError.
        return Class.forName(name, true, own);
    }

    @Test
    void megaCellsPlatformGetsItsOwnModContext() throws Exception {
        ModLoadingContext loading = ModLoadingContext.get();
        ModContainer previous = loading.getActiveContainer();
        // Another mod is made the active container, so a correct CONTEXT cannot simply come from
        // whichever container is active.
        loading.setActiveContainer(ModList.get().register("aco_test_other", "1.0.0"));
        try {
            ModList.get().register("megacells", "2.4.4");
            Field context = freshForgePlatform().getDeclaredField("CONTEXT");
            context.setAccessible(true);
            // CONTEXT must belong to the registered megacells container, not to the active
            // aco_test_other one.
            assertEquals("megacells", ((FMLJavaModLoadingContext) context.get(null)).getContainer().getModId());

            ModList.get().unregister("megacells");
            // With megacells unregistered, the static initializer fails, with an
            // IllegalStateException as the cause.
            var error = assertThrows(ExceptionInInitializerError.class, MixinHostsTest::freshForgePlatform);
            assertInstanceOf(IllegalStateException.class, error.getCause());
        } finally {
            // Restores the previous active container and removes both test registrations, even
            // after a failure.
            loading.setActiveContainer(previous);
            ModList.get().unregister("aco_test_other");
            ModList.get().unregister("megacells");
        }
    }
}
