// Stand-in for GregTech CEu's com.gregtechceu.gtceu.integration.ae2.machine.MEPatternBufferPartMachine: an ME pattern
// buffer whose slots share one inventory. Only its shape matters for now (a mixin target).
package com.gregtechceu.gtceu.integration.ae2.machine;

import appeng.api.crafting.IPatternDetails;

import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;

public class MEPatternBufferPartMachine {
    private final BiMap<IPatternDetails, InternalSlot> detailsSlotMap = HashBiMap.create();

    public class InternalSlot {
    }
}
