/*
 * Estimates how many copies of a pattern the pattern provider can push at once to its single
 * neighbour. It returns -1 when no counted estimate applies, 0 when nothing can be pushed now, and
 * otherwise a count no larger than offered. Blocking mode, a crafting lock or more than one active
 * side caps the count at 1. A single-input pattern is sized by a simulated insert, and a pattern
 * with several inputs by item-handler capacity.
 */
package com.zaldavo.ae2craftingoptimizer.mixin;

import appeng.api.config.Actionable;
import appeng.api.config.LockCraftingMode;
import appeng.api.config.Settings;
import appeng.api.crafting.IPatternDetails;
import appeng.api.implementations.blockentities.ICraftingMachine;
import appeng.api.networking.IManagedGridNode;
import appeng.api.stacks.AEKey;
import appeng.api.util.IConfigManager;
import appeng.capabilities.Capabilities;
import appeng.helpers.patternprovider.PatternProviderLogic;
import appeng.helpers.patternprovider.PatternProviderLogicHost;
import appeng.helpers.patternprovider.PatternProviderTarget;

import com.zaldavo.ae2craftingoptimizer.api.batch.CountedPatternBatchTarget;
import com.zaldavo.ae2craftingoptimizer.optimization.CountedItemCapacity;
import com.zaldavo.ae2craftingoptimizer.optimization.CountedNativeContracts;

import java.math.BigInteger;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.items.IItemHandler;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

@Mixin(value = PatternProviderLogic.class, remap = false)
public abstract class PatternProviderLogicCountedTargetMixin
        implements CountedPatternBatchTarget {
    @Shadow @Final private PatternProviderLogicHost host;
    @Shadow @Final private IManagedGridNode mainNode;
    @Shadow @Final private List<IPatternDetails> patterns;

    @Shadow public abstract IConfigManager getConfigManager();
    @Shadow public abstract LockCraftingMode getCraftingLockedReason();
    @Shadow public abstract boolean isBlocking();
    @Shadow public abstract boolean isBusy();
    @Shadow private Set<Direction> getActiveSides() { throw new AssertionError(); }
    @Shadow private PatternProviderTarget findAdapter(Direction side) { throw new AssertionError(); }

    @Override
    public long aco$countedExecutionLimit(
            IPatternDetails pattern, Map<AEKey, BigInteger> singleInputs,
            long offered) {
        if (!CountedNativeContracts.nativeProvider(this)
                || !CountedNativeContracts.defaultExternalPush(pattern)) return -1L;
        // A provider that cannot push now, or a pattern it does not hold, gives 0 rather than -1:
        // the estimate applies but is blocked.
        if (offered <= 0L || isBusy() || !mainNode.isActive()
                || !patterns.contains(pattern)
                || getCraftingLockedReason() != LockCraftingMode.NONE) return 0L;

        // In blocking mode, or with a crafting lock setting other than NONE, at most one copy is
        // allowed.
        if (isBlocking()
                || getConfigManager().getSetting(Settings.LOCK_CRAFTING_MODE)
                != LockCraftingMode.NONE) return Math.min(1L, offered);

        BlockEntity source = host.getBlockEntity();
        Level level = source.m_58904_();
        Set<Direction> sides = getActiveSides();
        // More than one active side allows at most one copy, so the loop below visits at most one
        // side.
        if (sides.size() > 1) return Math.min(1L, offered);

        long allowed = offered;
        boolean sawPush = false;
        for (Direction side : sides) {
            BlockPos pos = source.m_58899_().m_121945_(side);
            BlockEntity blockEntity = level.m_7702_(pos);
            Direction targetSide = side.m_122424_();
            ICraftingMachine machine =
                    ICraftingMachine.of(level, pos, targetSide, blockEntity);
            // A neighbouring machine that accepts plans makes the whole estimate -1.
            if (machine != null && machine.acceptsPlans()) return -1L;

            PatternProviderTarget target = findAdapter(side);
            if (target == null) continue;
            long capacity;
            if (singleInputs.size() == 1) {
                Map.Entry<AEKey, BigInteger> input =
                        singleInputs.entrySet().iterator().next();
                // The request is the per-copy amount times offered, capped at Long.MAX_VALUE so
                // longValueExact cannot fail. For example, 4 per copy with 10 offered asks for 40;
                // if 25 are accepted, that gives 25 / 4 = 6 copies.
                BigInteger requested = input.getValue()
                        .multiply(BigInteger.valueOf(offered))
                        .min(BigInteger.valueOf(Long.MAX_VALUE));
                long accepted = target.insert(
                        input.getKey(), requested.longValueExact(),
                        Actionable.SIMULATE);
                if (accepted < 0L) return -1L;
                capacity = BigInteger.valueOf(accepted)
                        .divide(input.getValue())
                        .min(BigInteger.valueOf(offered))
                        .longValueExact();
            } else {
                // With several inputs, a missing block entity or one exposing the STORAGE
                // capability on that side gives -1.
                if (blockEntity == null) return -1L;
                if (blockEntity.getCapability(Capabilities.STORAGE, targetSide)
                        .isPresent()) return -1L;
                IItemHandler handler = blockEntity.getCapability(
                                ForgeCapabilities.ITEM_HANDLER,
                                targetSide)
                        .orElse(null);
                capacity = CountedItemCapacity.limit(handler, singleInputs, offered);
                if (capacity < 0L) return -1L;
            }
            sawPush = true;
            // A target that accepts nothing ends the estimate at 0 immediately.
            if (capacity == 0L) return 0L;
            allowed = Math.min(allowed, capacity);
        }
        // If no side produced an adapter, nothing was measured and the result is 0.
        return sawPush ? allowed : 0L;
    }
}
