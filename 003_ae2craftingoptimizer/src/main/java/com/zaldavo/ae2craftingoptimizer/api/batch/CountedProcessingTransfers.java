package com.zaldavo.ae2craftingoptimizer.api.batch;

import appeng.api.crafting.IPatternDetails;
import appeng.api.networking.crafting.ICraftingProvider;
import appeng.api.networking.energy.IEnergyService;
import appeng.api.stacks.AEKey;
import appeng.crafting.inv.ICraftingInventory;

import com.zaldavo.ae2craftingoptimizer.config.ACOConfig;

import java.math.BigInteger;
import java.util.Map;

import net.minecraft.world.level.Level;

public final class CountedProcessingTransfers {
    private CountedProcessingTransfers() {
    }

    public static boolean enabled() { return ACOConfig.enableCountedProcessingTransfers(); }

    /** Moves up to share executions of the pattern to the provider; null when nothing happened. Not done yet. */
    public static Result transfer(IPatternDetails pattern, BigInteger remaining, int share, ICraftingInventory craftingInventory,
            ICraftingInventory waitingFor, ICraftingProvider provider, IEnergyService energy, Level level) {
        return null;
    }

    public record Result(int executions, Map<AEKey, BigInteger> expectedOutputs) {
    }
}
