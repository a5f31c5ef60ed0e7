// Stand-in for AE2's appeng.crafting.execution.CraftingCpuHelper: helpers of a crafting CPU's work.
package appeng.crafting.execution;

import appeng.api.stacks.KeyCounter;

public final class CraftingCpuHelper {
    private CraftingCpuHelper() {
    }

    /** The power one push of these inputs costs; in the stand-in, one AE per byte they would take in storage. */
    public static double calculatePatternPower(KeyCounter[] inputs) {
        double power = 0;
        for (KeyCounter holder : inputs) {
            for (var entry : holder) power += (double) entry.getLongValue() / entry.getKey().getType().getAmountPerByte();
        }
        return power;
    }
}
