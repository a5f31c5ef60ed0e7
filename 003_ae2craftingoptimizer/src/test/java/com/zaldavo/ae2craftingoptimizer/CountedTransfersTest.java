/*
 * Drives AE2's CPU logic end to end through the mixins. Each test builds a processing pattern, a
 * CPU whose job repeats it and holds stock, and providers or a pattern buffer, then calls
 * executeCrafting once. It checks the executions pushed, neighbour inserts and slot counts,
 * outputs waiting, executions left and stock left. Helpers reach the job through the access
 * interfaces, so the assertions see the same task map and waiting inventory that dispatch updates.
 */
package com.zaldavo.ae2craftingoptimizer;

import static com.zaldavo.ae2craftingoptimizer.TestWorld.counted;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import appeng.api.behaviors.ExternalStorageStrategy;
import appeng.api.config.Actionable;
import appeng.api.config.LockCraftingMode;
import appeng.api.crafting.IPatternDetails;
import appeng.api.implementations.blockentities.ICraftingMachine;
import appeng.api.networking.crafting.ICraftingProvider;
import appeng.api.networking.energy.IEnergyService;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEFluidKey;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.AEKeyType;
import appeng.api.stacks.GenericStack;
import appeng.api.stacks.KeyCounter;
import appeng.api.storage.MEStorage;
import appeng.crafting.execution.CraftingCpuLogic;
import appeng.crafting.execution.ExecutingCraftingJob;
import appeng.crafting.pattern.AEProcessingPattern;
import appeng.helpers.patternprovider.PatternProviderLogic;
import appeng.me.cluster.implementations.CraftingCPUCluster;
import appeng.me.service.CraftingService;

import com.gregtechceu.gtceu.integration.ae2.machine.MEPatternBufferPartMachine;
import com.gregtechceu.gtceu.integration.ae2.machine.trait.InternalSlotRecipeHandler;
import com.zaldavo.ae2craftingoptimizer.access.CraftingJobTransactionAccess;
import com.zaldavo.ae2craftingoptimizer.access.CraftingLogicTransactionAccess;
import com.zaldavo.ae2craftingoptimizer.access.CraftingTaskProgressAccess;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.items.IItemHandler;
import org.junit.jupiter.api.Test;

/** Counted batches from AE2's crafting CPU to pattern providers and GregTech pattern buffers, through the mixed-in hosts. */
class CountedTransfersTest {
    /**
     * Every block entity a test places goes into this one level, so positions must differ across
     * tests; places keeps chests apart.
     */
    private static final ServerLevel LEVEL = new MinecraftServer().overworld();
    /**
     * Grants the full amount of every power request, simulated or not, so power never caps a batch
     * in these tests.
     */
    private static final IEnergyService POWER = (amount, mode, usage) -> amount;
    /**
     * Items are made once per name, so item("iron") in different tests and patterns is the same
     * key.
     */
    private static final Map<String, Item> ITEMS = new ConcurrentHashMap<>();
    /**
     * places moves each new chest further along x; patterns numbers each pattern's definition item
     * so no two patterns share one.
     */
    private static int places, patterns;

    private static AEItemKey item(String name) {
        return AEItemKey.of(ITEMS.computeIfAbsent(name, n -> new Item(new ResourceLocation("aco_counted", n))));
    }

    private static GenericStack stack(AEKey key, long amount) { return new GenericStack(key, amount); }

    /**
     * Each call gets a fresh definition item, so two patterns with the same inputs and output are
     * still distinct keys in the task map.
     */
    private static IPatternDetails pattern(List<GenericStack> inputs, GenericStack output) {
        return new AEProcessingPattern(item("pattern" + ++patterns), inputs.toArray(GenericStack[]::new), new GenericStack[] {output});
    }

    /**
     * A one-key input holder in the shape pushPattern takes for a single pattern input.
     */
    private static KeyCounter counter(AEKey key, long amount) {
        var counter = new KeyCounter();
        counter.add(key, amount);
        return counter;
    }

    /** A neighbour with item slots of one size, reached as an item handler and as storage; counts real inserts. */
    static class Chest extends BlockEntity implements IItemHandler, MEStorage {
        final ItemStack[] slots;
        /**
         * Every slot's limit; a size of 0 makes a neighbour that takes nothing, as the busy case
         * needs.
         */
        final int size;
        /**
         * Counts only modulating storage inserts, which is how the tests tell one counted push
         * from several single ones.
         */
        int inserts;

        Chest(int slots, int size) {
            // Each chest sits ten blocks further along x than the last, so the block just west of
            // it is free for its provider.
            super(new BlockPos(10 * ++places, 64, 0));
            this.slots = new ItemStack[slots];
            this.size = size;
            Arrays.fill(this.slots, ItemStack.f_41583_);
        }

        @SuppressWarnings("unchecked")
        @Override public <T> LazyOptional<T> getCapability(Capability<T> capability, Direction side) {
            // Only the item handler capability is offered, on every side; every other capability
            // is empty.
            return capability == ForgeCapabilities.ITEM_HANDLER ? LazyOptional.of(() -> (T) this) : LazyOptional.empty();
        }
        @Override public int getSlots() { return slots.length; }
        @Override public ItemStack getStackInSlot(int slot) { return slots[slot]; }
        @Override public int getSlotLimit(int slot) { return size; }
        @Override public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
            ItemStack held = slots[slot];
            if (!held.m_41619_() && held.m_41720_() != stack.m_41720_()) return stack;
            int moved = Math.min(stack.m_41613_(), size - held.m_41613_());
            // Only a real insert writes the slot; a simulated one leaves it unchanged and reports
            // the same remainder.
            if (!simulate && moved > 0) slots[slot] = new ItemStack(stack.m_41720_(), held.m_41613_() + moved);
            return new ItemStack(stack.m_41720_(), stack.m_41613_() - moved);
        }
        @Override public long insert(AEKey what, long amount, Actionable mode, IActionSource source) {
            // Simulated inserts, which the counted path uses to measure a single-input neighbour,
            // are left out of the count the tests assert.
            if (mode == Actionable.MODULATE) inserts++;
            long left = amount;
            // The loop condition makes a non-item key move nothing, so such an insert returns 0.
            for (int i = 0; i < slots.length && what instanceof AEItemKey key; i++) {
                // Each slot is offered at most size; the cast stays in range because size is an
                // int, and left drops by the offer less what insertItem hands back.
                int offer = (int) Math.min(left, size);
                left -= offer - insertItem(i, key.toStack(offer), mode == Actionable.SIMULATE).m_41613_();
            }
            return amount - left;
        }
        int count(int slot) { return slots[slot].m_41613_(); }
    }

    /** A neighbour that takes whole patterns itself. */
    static final class Assembler extends Chest implements ICraftingMachine {
        Assembler() { super(1, 64); }
        /**
         * Answering true marks the neighbour as taking whole patterns, which keeps dispatch on
         * AE2's one-push path in the second test.
         */
        @Override public boolean acceptsPlans() { return true; }
    }

    /** A provider just west of the neighbour, pushing east into it. */
    private static PatternProviderLogic provider(boolean active, Chest neighbour, IPatternDetails pattern) {
        var self = new BlockEntity(neighbour.m_58899_().m_121945_(Direction.WEST));
        LEVEL.m_151523_(self);
        LEVEL.m_151523_(neighbour);
        // The active flag is fixed for the provider's life; the inactive case passes false.
        var logic = new PatternProviderLogic(() -> active, () -> self);
        // The item strategy returns the neighbour itself as its storage, so pushes land in
        // Chest.insert; no other key type gets a target.
        logic.setTarget(Direction.EAST, Map.of(AEKeyType.items(), (ExternalStorageStrategy) (extractable, callback) -> neighbour));
        logic.addPattern(pattern);
        return logic;
    }

    /** A CPU whose job runs the pattern this many times, with the stock in its inventory. */
    private static CraftingCpuLogic cpu(IPatternDetails pattern, long times, GenericStack... stock) {
        // Stock goes into the CPU inventory before the job is set; the job starts with a single
        // task of the given count.
        var cpu = new CraftingCpuLogic(new CraftingCPUCluster());
        for (var stack : stock) cpu.getInventory().insert(stack.what(), stack.amount(), Actionable.MODULATE);
        cpu.setJob(new ExecutingCraftingJob(Map.of(pattern, times)));
        return cpu;
    }

    private static int run(CraftingCpuLogic cpu, int pushes, ICraftingProvider... providers) {
        // A single call to the method the counted dispatch hooks, with pushes as its pattern
        // budget and the given providers in the service.
        return cpu.executeCrafting(pushes, new CraftingService(List.of(providers)), POWER, LEVEL);
    }

    private static CraftingJobTransactionAccess job(CraftingCpuLogic cpu) {
        // The job is reached through the logic's access interface and then cast to the job's own
        // access interface.
        return (CraftingJobTransactionAccess) ((CraftingLogicTransactionAccess) cpu).aco$getExecutingJob();
    }

    private static long left(CraftingCpuLogic cpu, IPatternDetails pattern) {
        // Valid only while the task is in the map: once its last executions are pushed the task is
        // removed and get returns null, so the alloy case checks with containsKey.
        return ((CraftingTaskProgressAccess) job(cpu).aco$getTasks().get(pattern)).aco$getExactTaskProgress().longValueExact();
    }

    /**
     * A simulated extract of Long.MAX_VALUE reads the whole expected amount without taking any of
     * it.
     */
    private static long waiting(CraftingCpuLogic cpu, AEKey key) { return job(cpu).aco$getWaitingFor().extract(key, Long.MAX_VALUE, Actionable.SIMULATE); }

    @Test
    void oneCallPushesCountedBatchesSplitOverTheProvidersAsFarAsTheirNeighboursTake() {
        var iron = item("iron");
        var plate = item("plate");
        var pattern = pattern(List.of(stack(iron, 2)), stack(plate, 1));
        var small = new Chest(1, 6);
        var large = new Chest(1, 64);
        var cpu = cpu(pattern, 1000, stack(iron, 100));
        // 8 over 2 gives 4 each, but the small neighbour takes 3 executions (one input: a simulated insert); 5 go on.
        assertEquals(8, run(cpu, 8, provider(true, small, pattern), provider(true, large, pattern)));
        // One insert each shows a single counted push per provider; 6 and 10 iron are 3 and 5
        // executions of 2 iron.
        assertEquals(List.of(1, 6, 1, 10), List.of(small.inserts, small.count(0), large.inserts, large.count(0)));
        // 8 plates waiting are 3 + 5 executions of one plate; 992 = 1000 - 8 executions left; 84 =
        // 100 - 16 iron pushed.
        assertEquals(List.of(8L, 992L, 84L), List.of(waiting(cpu, plate), left(cpu, pattern), cpu.getInventory().list.get(iron)));

        // Several inputs are measured over the neighbour's item handler; the task's last executions remove it.
        var coal = item("coal");
        var steel = item("steel");
        var alloy = pattern(List.of(stack(iron, 1), stack(coal, 1)), stack(steel, 1));
        var narrow = new Chest(2, 3);
        var wide = new Chest(2, 64);
        var job = cpu(alloy, 5, stack(iron, 10), stack(coal, 10));
        // The budget is 8 but the task has only 5 left; narrow's slots of 3 cap it at 3 executions
        // and wide takes the other 2, so 5 is returned.
        assertEquals(5, run(job, 8, provider(true, narrow, alloy), provider(true, wide, alloy)));
        assertEquals(List.of(3, 3, 2, 2), List.of(narrow.count(0), narrow.count(1), wide.count(0), wide.count(1)));
        // Each of the five executions waits for one steel.
        assertEquals(5, waiting(job, steel));
        assertFalse(job(job).aco$getTasks().containsKey(alloy));
    }

    @Test
    void theProvidersStateBoundsItsBatch() {
        var iron = item("iron");
        var pattern = pattern(List.of(stack(iron, 2)), stack(item("plate"), 1));
        var blocking = provider(true, new Chest(1, 64), pattern);
        blocking.setBlocking(true);
        var locked = provider(true, new Chest(1, 64), pattern);
        locked.setLockCraftingMode(LockCraftingMode.LOCK_UNTIL_PULSE);
        var busy = provider(true, new Chest(1, 0), pattern);
        // The neighbour of size 0 takes nothing, so this push's iron waits in the provider and
        // leaves it busy for the run below; the push itself still reports true.
        assertTrue(busy.pushPattern(pattern, new KeyCounter[] {counter(iron, 2)}));
        var inactive = provider(false, new Chest(1, 64), pattern);
        // Each case gets a fresh CPU with 1000 executions and a budget of 8: the blocking and the
        // locked providers push one execution, the busy and the inactive none, and exactly that
        // many leave the task.
        for (var expected : Map.of(blocking, 1, locked, 1, busy, 0, inactive, 0).entrySet()) {
            var cpu = cpu(pattern, 1000, stack(iron, 100));
            assertEquals(expected.getValue(), run(cpu, 8, expected.getKey()));
            assertEquals(1000 - expected.getValue(), left(cpu, pattern));
        }

        // A neighbour that takes whole patterns is left to AE2's own path: one push per execution.
        var assembler = new Assembler();
        var cpu = cpu(pattern, 1000, stack(iron, 100));
        // With counted dispatch not applying, a budget of 8 gives eight separate pushes of one
        // execution each.
        assertEquals(8, run(cpu, 8, provider(true, assembler, pattern)));
        // 8 modulating inserts, 16 = 8 × 2 iron in the slot, and 1000 - 8 = 992 executions left.
        assertEquals(List.of(8, 16, 992L), List.of(assembler.inserts, assembler.count(0), left(cpu, pattern)));
    }

    @Test
    void aPatternBufferTakesABatchUpToItsSlotsHeadroomAndReportsTheSlotsSharedTotals() {
        var iron = item("iron");
        var plate = item("plate");
        var water = AEFluidKey.of(new ResourceLocation("aco_counted", "water"));
        var pattern = pattern(List.of(stack(iron, 2), stack(water, 1000)), stack(plate, 1));
        var buffer = new MEPatternBufferPartMachine();
        // The returned slot is the internal slot that GTBufferSlotCountedMixin extends; the
        // handlers below read its totals.
        var slot = buffer.addPattern(pattern);
        // Already held: iron with room for two more executions in a long, and more water than an int counts.
        assertTrue(buffer.pushPattern(pattern, new KeyCounter[] {counter(iron, Long.MAX_VALUE - 5), counter(water, 3_000_000_000L)}));
        // The CPU stock alone allows 50 executions by iron and 100 by water, more than the budget
        // of 8, so only the slot's headroom can bring the batch down to 2.
        var cpu = cpu(pattern, 1000, stack(iron, 100), stack(water, 100_000));
        // Iron headroom (Long.MAX_VALUE - (Long.MAX_VALUE - 5)) / 2 = 2 is far below water's
        // (Long.MAX_VALUE - 3e9) / 1000, and min(8, 2) = 2.
        assertEquals(2, run(cpu, 8, buffer));
        // 2 plates waiting and 1000 - 2 = 998 executions left.
        assertEquals(List.of(2L, 998L), List.of(waiting(cpu, plate), left(cpu, pattern)));

        var items = new InternalSlotRecipeHandler.SlotItemRecipeHandler(slot);
        var fluids = new InternalSlotRecipeHandler.SlotFluidRecipeHandler(slot);
        // Items: Long.MAX_VALUE - 5 + 2 × 2 = Long.MAX_VALUE - 1; water: 3,000,000,000 + 2 × 1000;
        // both compared as doubles.
        counted(true, () -> assertEquals(List.of((double) (Long.MAX_VALUE - 1), 3_000_002_000d),
                List.of(items.getTotalContentAmount(), fluids.getTotalContentAmount())));
        counted(false, () -> assertEquals(List.of((double) Integer.MAX_VALUE, (double) Integer.MAX_VALUE),
                List.of(items.getTotalContentAmount(), fluids.getTotalContentAmount())));
    }

    @Test
    void withCountedTransfersOffAe2PushesOneExecutionAtATime() {
        var iron = item("iron");
        var plate = item("plate");
        var pattern = pattern(List.of(stack(iron, 2)), stack(plate, 1));
        var small = new Chest(1, 6);
        var large = new Chest(1, 64);
        var cpu = cpu(pattern, 1000, stack(iron, 100));
        // Same stock, job, neighbours and budget as the first test, so the results can be set
        // against the counted run.
        counted(false, () -> assertEquals(8, run(cpu, 8, provider(true, small, pattern), provider(true, large, pattern))));
        // Turn about: the small neighbour's fourth push no longer fits and waits in the provider, which is then busy.
        assertEquals(List.of(4, 6, 4, 8), List.of(small.inserts, small.count(0), large.inserts, large.count(0)));
        // The totals match the counted run's 8 and 992, because the push held in the small
        // provider still counts as sent.
        assertEquals(List.of(8L, 992L), List.of(waiting(cpu, plate), left(cpu, pattern)));
    }
}
