// Stand-in for GregTech CEu's com.gregtechceu.gtceu.integration.ae2.machine.trait.InternalSlotRecipeHandler: the recipe
// handlers over one pattern buffer slot. They see the slot's contents as stacks, so at most Integer.MAX_VALUE of a key.
package com.gregtechceu.gtceu.integration.ae2.machine.trait;

import com.gregtechceu.gtceu.integration.ae2.machine.MEPatternBufferPartMachine;

import it.unimi.dsi.fastutil.objects.Object2LongMap;

public class InternalSlotRecipeHandler {
    private static double total(Object2LongMap<?> amounts) {
        double total = 0;
        for (long amount : amounts.values()) total += Math.min(amount, Integer.MAX_VALUE);
        return total;
    }

    public static class SlotFluidRecipeHandler {
        private final MEPatternBufferPartMachine.InternalSlot slot;

        public SlotFluidRecipeHandler(MEPatternBufferPartMachine.InternalSlot slot) { this.slot = slot; }

        public double getTotalContentAmount() { return total(slot.getFluidInventory()); }
    }

    public static class SlotItemRecipeHandler {
        private final MEPatternBufferPartMachine.InternalSlot slot;

        public SlotItemRecipeHandler(MEPatternBufferPartMachine.InternalSlot slot) { this.slot = slot; }

        public double getTotalContentAmount() { return total(slot.getItemInventory()); }
    }
}
