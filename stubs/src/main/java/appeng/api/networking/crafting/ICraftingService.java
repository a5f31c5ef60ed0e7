// Stand-in for AE2's appeng.api.networking.crafting.ICraftingService: what a network can craft or emit.
package appeng.api.networking.crafting;

import java.util.Collection;

import appeng.api.crafting.IPatternDetails;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.AEKeyFilter;
import org.jetbrains.annotations.Nullable;

public interface ICraftingService {
    /** The patterns that output the key, in the network's order; empty when there are none. */
    Collection<IPatternDetails> getCraftingFor(AEKey whatToCraft);

    /** Whether an emitter on the network can make the key on request. */
    boolean canEmitFor(AEKey what);

    /** A craftable variant of the same item or fluid as the key that the filter accepts, or null. */
    @Nullable AEKey getFuzzyCraftable(AEKey whatToCraft, AEKeyFilter filter);
}
