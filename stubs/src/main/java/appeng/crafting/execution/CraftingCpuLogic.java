// Stand-in for AE2's appeng.crafting.execution.CraftingCpuLogic: runs a crafting CPU's job. Each push takes one
// execution's inputs from the CPU's inventory and hands them to a provider of the pattern.
package appeng.crafting.execution;

import appeng.api.config.Actionable;
import appeng.api.config.PowerMultiplier;
import appeng.api.crafting.IPatternDetails;
import appeng.api.networking.crafting.ICraftingProvider;
import appeng.api.networking.energy.IEnergyService;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.GenericStack;
import appeng.api.stacks.KeyCounter;
import appeng.crafting.inv.ListCraftingInventory;
import appeng.me.cluster.implementations.CraftingCPUCluster;
import appeng.me.service.CraftingService;

import net.minecraft.world.level.Level;

public class CraftingCpuLogic {
    final CraftingCPUCluster cluster;
    private final ListCraftingInventory inventory = new ListCraftingInventory();
    private ExecutingCraftingJob job;

    public CraftingCpuLogic(CraftingCPUCluster cluster) { this.cluster = cluster; }

    public ListCraftingInventory getInventory() { return inventory; }

    /** Runs this job next; its inputs must already be in the inventory. */
    public void setJob(ExecutingCraftingJob job) { this.job = job; }

    /**
     * Pushes at most maxPatterns executions, one per push: task by task, going round the pattern's providers while the
     * task has executions left. Returns how many were pushed; finished tasks are dropped.
     */
    public int executeCrafting(int maxPatterns, CraftingService craftingService, IEnergyService energyService, Level level) {
        if (job == null) return 0;
        int pushed = 0;
        for (var tasks = job.tasks.entrySet().iterator(); tasks.hasNext() && pushed < maxPatterns; ) {
            var task = tasks.next();
            IPatternDetails pattern = task.getKey();
            ExecutingCraftingJob.TaskProgress progress = task.getValue();
            for (boolean progressed = true; progressed && pushed < maxPatterns && progress.value > 0; ) {
                progressed = false;
                // Each provider of the pattern is tried without asking isBusy() first, unlike
                // AE2's CraftingCpuLogic, which skips busy providers; here a busy provider is
                // passed over only when its own pushPattern refuses.
                for (ICraftingProvider provider : craftingService.getProviders(pattern)) {
                    if (pushed >= maxPatterns || progress.value <= 0) break;
                    KeyCounter[] inputs = extractInputs(pattern, level);
                    if (inputs == null) break;
                    double power = CraftingCpuHelper.calculatePatternPower(inputs);
                    if (energyService.extractAEPower(power, Actionable.SIMULATE, PowerMultiplier.CONFIG) < power - 0.01
                            || !provider.pushPattern(pattern, inputs)) {
                        putBack(inputs);
                        continue;
                    }
                    energyService.extractAEPower(power, Actionable.MODULATE, PowerMultiplier.CONFIG);
                    for (GenericStack output : pattern.getOutputs()) job.waitingFor.insert(output.what(), output.amount(), Actionable.MODULATE);
                    for (int i = 0; i < inputs.length; i++) {
                        for (var entry : inputs[i]) {
                            AEKey rest = pattern.getInputs()[i].getRemainingKey(entry.getKey());
                            if (rest != null) job.waitingFor.insert(rest, entry.getLongValue(), Actionable.MODULATE);
                        }
                    }
                    progress.value--;
                    pushed++;
                    progressed = true;
                    cluster.markDirty();
                }
            }
            if (progress.value <= 0) tasks.remove();
        }
        return pushed;
    }

    /** One execution's inputs, one holder per pattern input, or null (nothing taken) when the inventory lacks them. */
    private KeyCounter[] extractInputs(IPatternDetails pattern, Level level) {
        IPatternDetails.IInput[] inputs = pattern.getInputs();
        KeyCounter[] holders = new KeyCounter[inputs.length];
        for (int i = 0; i < inputs.length; i++) {
            holders[i] = new KeyCounter();
            long units = inputs[i].getMultiplier();
            for (GenericStack possible : inputs[i].getPossibleInputs()) {
                for (AEKey key : inventory.findFuzzyTemplates(possible.what())) {
                    if (units == 0 || !inputs[i].isValid(key, level)) continue;
                    long amount = Math.min(units, inventory.extract(key, units * possible.amount(), Actionable.SIMULATE) / possible.amount())
                            * possible.amount();
                    if (amount == 0) continue;
                    holders[i].add(key, inventory.extract(key, amount, Actionable.MODULATE));
                    units -= amount / possible.amount();
                }
            }
            if (units > 0) {
                putBack(holders);
                return null;
            }
        }
        return holders;
    }

    private void putBack(KeyCounter[] holders) {
        for (KeyCounter holder : holders) {
            if (holder != null) for (var entry : holder) inventory.insert(entry.getKey(), entry.getLongValue(), Actionable.MODULATE);
        }
    }
}
