package com.zaldavo.ae2craftingoptimizer.api.batch;

import appeng.api.config.Actionable;
import appeng.api.config.PowerMultiplier;
import appeng.api.crafting.IPatternDetails;
import appeng.api.networking.crafting.ICraftingProvider;
import appeng.api.networking.energy.IEnergyService;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.GenericStack;
import appeng.api.stacks.KeyCounter;
import appeng.crafting.execution.CraftingCpuHelper;
import appeng.crafting.execution.InputTemplate;
import appeng.crafting.inv.ICraftingInventory;

import com.zaldavo.ae2craftingoptimizer.config.ACOConfig;
import com.zaldavo.ae2craftingoptimizer.optimization.CountedInputPreview;
import com.zaldavo.ae2craftingoptimizer.optimization.CraftingExecutionTemplates;
import com.zaldavo.ae2craftingoptimizer.optimization.GTCountedInputPush;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.level.Level;

public final class CountedProcessingTransfers {
    private static final Result NONE = new Result(0, Map.of());

    private CountedProcessingTransfers() {
    }

    public static boolean enabled() { return ACOConfig.enableCountedProcessingTransfers(); }

    /**
     * Pushes up to min(share, remaining) executions of the pattern to the provider as one counted push. Null when the
     * provider cannot take a counted batch or the push failed (the inputs are then back in the crafting inventory).
     * The caller adds the expected outputs to waitingFor.
     */
    public static Result transfer(IPatternDetails pattern, BigInteger remaining, int share, ICraftingInventory craftingInventory,
            ICraftingInventory waitingFor, ICraftingProvider provider, IEnergyService energy, Level level) {
        if (!(provider instanceof CountedPatternBatchTarget target)) return null;
        long offered = remaining.min(BigInteger.valueOf(share)).longValue();
        if (offered <= 0) return NONE;
        // Executions are proved one after another over a preview; they stop at the first that falls short or would take
        // other keys than the first, so every execution of the batch takes the same inputs.
        IPatternDetails.IInput[] inputs = pattern.getInputs();
        CountedInputPreview preview = new CountedInputPreview(craftingInventory);
        List<Map<AEKey, Long>> single = take(inputs, preview, level);
        if (single == null) return NONE;
        long executions = 1;
        while (executions < offered && single.equals(take(inputs, preview, level))) executions++;
        Map<AEKey, BigInteger> singleInputs = new LinkedHashMap<>();
        for (Map<AEKey, Long> keys : single) keys.forEach((key, amount) -> singleInputs.merge(key, BigInteger.valueOf(amount), BigInteger::add));
        executions = Math.min(executions, target.aco$countedExecutionLimit(pattern, singleInputs, executions));
        if (executions < 0) return null;
        // AE2 charges each execution the power of its inputs; only the executions the network can power are pushed.
        double power = CraftingCpuHelper.calculatePatternPower(holders(single, 1));
        if (power > 0 && executions > 0) executions = Math.min(executions,
                (long) ((energy.extractAEPower(power * executions, Actionable.SIMULATE, PowerMultiplier.CONFIG) + 0.01) / power));
        if (executions == 0) return NONE;
        for (KeyCounter holder : holders(single, executions)) for (var entry : holder) craftingInventory.extract(entry.getKey(), entry.getLongValue(), Actionable.MODULATE);
        if (!GTCountedInputPush.push(provider, pattern, holders(single, executions))) {
            for (KeyCounter holder : holders(single, executions)) for (var entry : holder) craftingInventory.insert(entry.getKey(), entry.getLongValue(), Actionable.MODULATE);
            return null;
        }
        energy.extractAEPower(power * executions, Actionable.MODULATE, PowerMultiplier.CONFIG);
        BigInteger times = BigInteger.valueOf(executions);
        Map<AEKey, BigInteger> outputs = new LinkedHashMap<>();
        for (GenericStack output : pattern.getOutputs()) outputs.merge(output.what(), BigInteger.valueOf(output.amount()).multiply(times), BigInteger::add);
        for (int i = 0; i < inputs.length; i++) {
            for (var entry : single.get(i).entrySet()) {
                AEKey rest = inputs[i].getRemainingKey(entry.getKey());
                if (rest != null) outputs.merge(rest, BigInteger.valueOf(entry.getValue()).multiply(times), BigInteger::add);
            }
        }
        return new Result((int) executions, outputs);
    }

    /** One execution's inputs taken from the inventory, keys and amounts per pattern input; null when one falls short. */
    private static List<Map<AEKey, Long>> take(IPatternDetails.IInput[] inputs, ICraftingInventory inventory, Level level) {
        List<Map<AEKey, Long>> taken = new ArrayList<>();
        for (IPatternDetails.IInput input : inputs) {
            Map<AEKey, Long> keys = new LinkedHashMap<>();
            long units = input.getMultiplier();
            for (InputTemplate template : CraftingExecutionTemplates.get(inventory, input, level)) {
                long amount = Math.min(units, inventory.extract(template.key(), Math.multiplyExact(units, template.amount()), Actionable.SIMULATE)
                        / template.amount()) * template.amount();
                if (amount > 0) keys.merge(template.key(), inventory.extract(template.key(), amount, Actionable.MODULATE), Long::sum);
                if ((units -= amount / template.amount()) == 0) break;
            }
            if (units > 0) return null;
            taken.add(keys);
        }
        return taken;
    }

    private static KeyCounter[] holders(List<Map<AEKey, Long>> single, long executions) {
        KeyCounter[] holders = new KeyCounter[single.size()];
        for (int i = 0; i < holders.length; i++) {
            holders[i] = new KeyCounter();
            for (var entry : single.get(i).entrySet()) holders[i].add(entry.getKey(), Math.multiplyExact(entry.getValue(), executions));
        }
        return holders;
    }

    public record Result(int executions, Map<AEKey, BigInteger> expectedOutputs) {
    }
}
