// Stand-in for AE2's appeng.api.networking.storage.IStorageService: the storage of a network.
package appeng.api.networking.storage;

import appeng.api.stacks.KeyCounter;
import appeng.api.storage.MEStorage;

public interface IStorageService {
    /** The live storage. */
    MEStorage getInventory();

    /** A copy of what the storage holds. */
    KeyCounter getCachedInventory();
}
