// Stand-in for AE2's appeng.api.storage.MEStorage: a store of keys with amounts.
package appeng.api.storage;

import appeng.api.config.Actionable;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.KeyCounter;
import org.jetbrains.annotations.Nullable;

public interface MEStorage {
    /** Returns how much was (or, simulated, would be) inserted. */
    default long insert(AEKey what, long amount, Actionable mode, @Nullable IActionSource source) { return 0; }

    /** Returns how much was (or, simulated, would be) extracted. */
    default long extract(AEKey what, long amount, Actionable mode, @Nullable IActionSource source) { return 0; }

    /** Adds everything stored to out. */
    default void getAvailableStuff(KeyCounter out) {
    }
}
