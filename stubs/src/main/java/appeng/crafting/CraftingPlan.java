// Stand-in for AE2's appeng.crafting.CraftingPlan: a finished crafting plan.
package appeng.crafting;

import java.util.Map;

import appeng.api.crafting.IPatternDetails;
import appeng.api.networking.crafting.ICraftingPlan;
import appeng.api.stacks.GenericStack;
import appeng.api.stacks.KeyCounter;

public record CraftingPlan(GenericStack finalOutput, long bytes, boolean simulation, boolean multiplePaths,
                           KeyCounter usedItems, KeyCounter emittedItems, KeyCounter missingItems,
                           Map<IPatternDetails, Long> patternTimes) implements ICraftingPlan {
}
