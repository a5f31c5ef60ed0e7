// Stand-in for AE2's appeng.api.networking.IGrid: an ME network and its services.
package appeng.api.networking;

import appeng.api.networking.crafting.ICraftingService;
import appeng.api.networking.storage.IStorageService;

public interface IGrid {
    ICraftingService getCraftingService();

    IStorageService getStorageService();
}
