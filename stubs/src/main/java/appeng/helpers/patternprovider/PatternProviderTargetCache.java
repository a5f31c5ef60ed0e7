// Stand-in for AE2's appeng.helpers.patternprovider.PatternProviderTargetCache: finds the storage next to a provider
// through one external-storage strategy per key type. Only its shape matters for now (a mixin target).
package appeng.helpers.patternprovider;

import appeng.api.behaviors.ExternalStorageStrategy;
import appeng.api.config.Actionable;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.AEKeyType;
import appeng.api.storage.MEStorage;

import java.util.Map;

class PatternProviderTargetCache {
    private final Map<AEKeyType, ExternalStorageStrategy> strategies;

    PatternProviderTargetCache(Map<AEKeyType, ExternalStorageStrategy> strategies) { this.strategies = strategies; }

    PatternProviderTarget find() {
        for (ExternalStorageStrategy strategy : strategies.values()) {
            MEStorage storage = strategy.createWrapper(false, () -> { });
            if (storage != null) return (AEKey what, long amount, Actionable type) -> 0;
        }
        return null;
    }
}
