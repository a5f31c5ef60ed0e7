// Stand-in for GregTech CEu's com.gregtechceu.gtceu.integration.ae2.machine.trait.InternalSlotRecipeHandler: the recipe
// handlers over one pattern buffer slot. Only their shape matters for now (mixin targets).
package com.gregtechceu.gtceu.integration.ae2.machine.trait;

import com.gregtechceu.gtceu.integration.ae2.machine.MEPatternBufferPartMachine;

public class InternalSlotRecipeHandler {
    public static class SlotFluidRecipeHandler {
        private final MEPatternBufferPartMachine.InternalSlot slot;

        public SlotFluidRecipeHandler(MEPatternBufferPartMachine.InternalSlot slot) { this.slot = slot; }

        public double getTotalContentAmount() { return 0; }
    }

    public static class SlotItemRecipeHandler {
        private final MEPatternBufferPartMachine.InternalSlot slot;

        public SlotItemRecipeHandler(MEPatternBufferPartMachine.InternalSlot slot) { this.slot = slot; }

        public double getTotalContentAmount() { return 0; }
    }
}
