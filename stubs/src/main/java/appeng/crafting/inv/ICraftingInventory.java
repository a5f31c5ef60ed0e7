// Stand-in for AE2's appeng.crafting.inv.ICraftingInventory: an inventory a crafting job takes from and gives to.
package appeng.crafting.inv;

import appeng.api.config.Actionable;
import appeng.api.stacks.AEKey;

public interface ICraftingInventory {
    void insert(AEKey what, long amount, Actionable mode);

    long extract(AEKey what, long amount, Actionable mode);

    /** The stored keys that fuzzily match the template. */
    Iterable<AEKey> findFuzzyTemplates(AEKey input);
}
