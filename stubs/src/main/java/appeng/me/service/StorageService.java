// Stand-in for AE2's appeng.me.service.StorageService: a network storage that really holds amounts.
package appeng.me.service;

import appeng.api.config.Actionable;
import appeng.api.networking.security.IActionSource;
import appeng.api.networking.storage.IStorageService;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.KeyCounter;
import appeng.api.storage.MEStorage;
import org.jetbrains.annotations.Nullable;

/**
 * One key counter holds everything, where AE2 combines the storages its nodes mount.
 */
public class StorageService implements IStorageService {
    private final KeyCounter stored = new KeyCounter();

    private final MEStorage inventory = new MEStorage() {
        @Override public long insert(AEKey what, long amount, Actionable mode, @Nullable IActionSource source) {
            if (amount <= 0) return 0;
            synchronized (stored) {
                long room = Long.MAX_VALUE - stored.get(what);
                long inserted = Math.min(amount, room);
                if (mode == Actionable.MODULATE) stored.add(what, inserted);
                return inserted;
            }
        }

        @Override public long extract(AEKey what, long amount, Actionable mode, @Nullable IActionSource source) {
            if (amount <= 0) return 0;
            synchronized (stored) {
                long extracted = Math.min(amount, stored.get(what));
                if (mode == Actionable.MODULATE) {
                    stored.remove(what, extracted);
                    stored.removeZeros();
                }
                return extracted;
            }
        }

        @Override public void getAvailableStuff(KeyCounter out) {
            synchronized (stored) {
                out.addAll(stored);
            }
        }
    };

    @Override public MEStorage getInventory() { return inventory; }

    /**
     * AE2 refreshes this view once per tick; here each call copies the live contents.
     */
    @Override public KeyCounter getCachedInventory() {
        var copy = new KeyCounter();
        inventory.getAvailableStuff(copy);
        return copy;
    }
}
