// Stand-in for AE2's appeng.api.networking.crafting.ICraftingPlan: the result of a crafting calculation.
package appeng.api.networking.crafting;

import java.util.Map;

import appeng.api.crafting.IPatternDetails;
import appeng.api.stacks.GenericStack;
import appeng.api.stacks.KeyCounter;

public interface ICraftingPlan {
    /** What the plan crafts: the requested key and the amount planned. */
    GenericStack finalOutput();

    /** Crafting storage the plan needs. */
    long bytes();

    /** True when something is missing, so the plan cannot be started. */
    boolean simulation();

    /** True when some key had more than one producer to choose from. */
    boolean multiplePaths();

    /** Taken from the network's storage. */
    KeyCounter usedItems();

    /** Made by emitters. */
    KeyCounter emittedItems();

    /** Neither in storage nor craftable. */
    KeyCounter missingItems();

    /** How often each pattern runs. */
    Map<IPatternDetails, Long> patternTimes();
}
