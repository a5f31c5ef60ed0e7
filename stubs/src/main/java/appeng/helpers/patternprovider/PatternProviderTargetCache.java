// Stand-in for AE2's appeng.helpers.patternprovider.PatternProviderTargetCache: finds the storage next to a provider
// through one external-storage strategy per key type, and pushes into whichever of them accepts.
package appeng.helpers.patternprovider;

import appeng.api.behaviors.ExternalStorageStrategy;
import appeng.api.config.Actionable;
import appeng.api.stacks.AEKeyType;
import appeng.api.storage.MEStorage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

class PatternProviderTargetCache {
    private final Map<AEKeyType, ExternalStorageStrategy> strategies;

    PatternProviderTargetCache(Map<AEKeyType, ExternalStorageStrategy> strategies) { this.strategies = strategies; }

    /** A target over every storage the strategies reach (a strategy may reach none), or null when none does. */
    PatternProviderTarget find() {
        List<MEStorage> storages = new ArrayList<>();
        for (ExternalStorageStrategy strategy : strategies.values()) {
            MEStorage storage = strategy.createWrapper(false, () -> { });
            if (storage != null) storages.add(storage);
        }
        if (storages.isEmpty()) return null;
        return (what, amount, mode) -> {
            long inserted = 0;
            for (MEStorage storage : storages) {
                if (inserted < amount) inserted += storage.insert(what, amount - inserted, mode, null);
            }
            return inserted;
        };
    }
}
