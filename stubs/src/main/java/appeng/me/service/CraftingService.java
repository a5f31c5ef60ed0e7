// Stand-in for AE2's appeng.me.service.CraftingService: answers from the patterns and emitters of the
// grid's providers, in the order the providers were connected.
package appeng.me.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import appeng.api.crafting.IPatternDetails;
import appeng.api.networking.crafting.ICraftingProvider;
import appeng.api.networking.crafting.ICraftingService;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.AEKeyFilter;
import org.jetbrains.annotations.Nullable;

/**
 * Unlike AE2, which caches patterns and emitters and rebuilds the cache when a provider reports a
 * change, each call here scans the shared provider list, so additions show at once.
 */
public class CraftingService implements ICraftingService {
    private final List<ICraftingProvider> providers;

    public CraftingService(List<ICraftingProvider> providers) { this.providers = providers; }

    @Override public Collection<IPatternDetails> getCraftingFor(AEKey whatToCraft) {
        List<IPatternDetails> result = new ArrayList<>();
        for (var provider : providers) {
            for (var pattern : provider.getAvailablePatterns()) {
                if (!result.contains(pattern) && outputs(pattern, whatToCraft)) result.add(pattern);
            }
        }
        return result;
    }

    @Override public boolean canEmitFor(AEKey what) {
        for (var provider : providers) if (provider.getEmitableItems().contains(what)) return true;
        return false;
    }

    @Override public @Nullable AEKey getFuzzyCraftable(AEKey whatToCraft, AEKeyFilter filter) {
        for (var provider : providers) {
            for (var pattern : provider.getAvailablePatterns()) {
                for (var output : pattern.getOutputs()) {
                    var key = output.what();
                    if (key.getPrimaryKey() == whatToCraft.getPrimaryKey() && filter.matches(key)) return key;
                }
            }
        }
        return null;
    }

    /** The providers that hold the pattern. */
    public Iterable<ICraftingProvider> getProviders(IPatternDetails pattern) {
        List<ICraftingProvider> result = new ArrayList<>();
        for (var provider : providers) if (provider.getAvailablePatterns().contains(pattern)) result.add(provider);
        return result;
    }

    private static boolean outputs(IPatternDetails pattern, AEKey key) {
        for (var output : pattern.getOutputs()) if (output.what().equals(key)) return true;
        return false;
    }
}
