// Stand-in for AE2's appeng.helpers.patternprovider.PatternProviderTarget: where a provider pushes pattern inputs.
package appeng.helpers.patternprovider;

import appeng.api.config.Actionable;
import appeng.api.stacks.AEKey;

public interface PatternProviderTarget {
    long insert(AEKey what, long amount, Actionable type);
}
