// Stand-in for GregTech CEu's com.gregtechceu.gtceu.integration.ae2.machine.MEPatternBufferPartMachine: an ME pattern
// buffer. Each pattern has a slot of its own that keeps what was pushed for it, item and fluid amounts as longs.
package com.gregtechceu.gtceu.integration.ae2.machine;

import appeng.api.crafting.IPatternDetails;
import appeng.api.networking.crafting.ICraftingProvider;
import appeng.api.stacks.AEFluidKey;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.KeyCounter;

import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;

import it.unimi.dsi.fastutil.objects.Object2LongMap;
import it.unimi.dsi.fastutil.objects.Object2LongOpenHashMap;

import java.util.List;

public class MEPatternBufferPartMachine implements ICraftingProvider {
    private final BiMap<IPatternDetails, InternalSlot> detailsSlotMap = HashBiMap.create();

    /** Encodes the pattern into a new slot. */
    public InternalSlot addPattern(IPatternDetails pattern) {
        InternalSlot slot = new InternalSlot();
        detailsSlotMap.put(pattern, slot);
        return slot;
    }

    @Override public List<IPatternDetails> getAvailablePatterns() { return List.copyOf(detailsSlotMap.keySet()); }

    @Override public boolean pushPattern(IPatternDetails pattern, KeyCounter[] inputHolder) {
        InternalSlot slot = detailsSlotMap.get(pattern);
        return slot != null && slot.pushPattern(pattern, inputHolder);
    }

    public class InternalSlot {
        private final Object2LongOpenHashMap<AEItemKey> itemInventory = new Object2LongOpenHashMap<>();
        private final Object2LongOpenHashMap<AEFluidKey> fluidInventory = new Object2LongOpenHashMap<>();

        public Object2LongMap<AEItemKey> getItemInventory() { return itemInventory; }

        public Object2LongMap<AEFluidKey> getFluidInventory() { return fluidInventory; }

        /** Keeps the inputs, as the pattern hands them out. */
        public boolean pushPattern(IPatternDetails pattern, KeyCounter[] inputHolder) {
            pattern.pushInputsToExternalInventory(inputHolder, (key, amount) -> {
                if (key instanceof AEFluidKey fluid) fluidInventory.addTo(fluid, amount);
                else if (key instanceof AEItemKey item) itemInventory.addTo(item, amount);
            });
            return true;
        }
    }
}
