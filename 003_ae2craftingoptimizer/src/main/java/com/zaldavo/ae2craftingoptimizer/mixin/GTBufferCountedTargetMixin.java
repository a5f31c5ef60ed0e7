/*
 * Gives the pattern buffer machine a counted execution limit. For a pattern that
 * GTCountedInputPush supports, it looks up the pattern's slot in the buffer's details-to-slot map
 * and asks that slot for its headroom; otherwise it returns -1, meaning no counted limit applies.
 */
package com.zaldavo.ae2craftingoptimizer.mixin;

import appeng.api.crafting.IPatternDetails;
import appeng.api.stacks.AEKey;

import com.google.common.collect.BiMap;
import com.zaldavo.ae2craftingoptimizer.access.CountedPatternBufferSlot;
import com.zaldavo.ae2craftingoptimizer.api.batch.CountedPatternBatchTarget;
import com.zaldavo.ae2craftingoptimizer.optimization.GTCountedInputPush;

import java.math.BigInteger;
import java.util.Map;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;

@Pseudo
@Mixin(
    targets = "com.gregtechceu.gtceu.integration.ae2.machine.MEPatternBufferPartMachine",
    remap = false
)
public abstract class GTBufferCountedTargetMixin implements CountedPatternBatchTarget {
    @Shadow @Final private BiMap<IPatternDetails, ?> detailsSlotMap;

    @Override
    public long aco$countedExecutionLimit(
            IPatternDetails pattern,
            Map<AEKey, BigInteger> singleInputs,
            long offered
    ) {
        // The exact class-name test makes any subclass of the buffer report -1, so only the buffer
        // class itself takes the counted path.
        if (!getClass().getName().equals(
                "com.gregtechceu.gtceu.integration.ae2.machine.MEPatternBufferPartMachine"
        )) return -1L;
        if (!GTCountedInputPush.supported(pattern)) return -1L;
        // A pattern missing from the map gives null, which fails the instanceof test and yields
        // -1.
        Object slot = detailsSlotMap.get(pattern);
        return slot instanceof CountedPatternBufferSlot counted
                ? counted.aco$countedHeadroom(singleInputs, offered)
                : -1L;
    }
}
