// Stand-in for AE2's appeng.api.networking.crafting.ICraftingProvider: a machine on a network that offers
// patterns to craft with and keys it can emit.
package appeng.api.networking.crafting;

import java.util.List;
import java.util.Set;

import appeng.api.crafting.IPatternDetails;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.KeyCounter;

public interface ICraftingProvider {
    List<IPatternDetails> getAvailablePatterns();

    /** Keys this provider makes on request, as a level emitter does. */
    default Set<AEKey> getEmitableItems() { return Set.of(); }

    /** Hands the inputs of one craft to the machine; false when it cannot take them now. */
    default boolean pushPattern(IPatternDetails pattern, KeyCounter[] inputHolder) { return false; }

    default boolean isBusy() { return false; }
}
