// Stand-in for AE2's appeng.crafting.inv.ListCraftingInventory: a crafting inventory kept in a KeyCounter.
package appeng.crafting.inv;

import appeng.api.config.Actionable;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.KeyCounter;

import java.util.ArrayList;
import java.util.List;

public class ListCraftingInventory implements ICraftingInventory {
    public final KeyCounter list = new KeyCounter();

    @Override public void insert(AEKey what, long amount, Actionable mode) {
        if (mode == Actionable.MODULATE) list.add(what, amount);
    }

    @Override public long extract(AEKey what, long amount, Actionable mode) {
        long taken = Math.min(amount, Math.max(0, list.get(what)));
        if (mode == Actionable.MODULATE && taken > 0) {
            list.remove(what, taken);
            list.removeZeros();
        }
        return taken;
    }

    /** The stored keys with the input's primary key (an item under any tag, for instance). */
    @Override public Iterable<AEKey> findFuzzyTemplates(AEKey input) {
        List<AEKey> keys = new ArrayList<>();
        for (var entry : list) {
            if (entry.getLongValue() > 0 && entry.getKey().getPrimaryKey() == input.getPrimaryKey()) keys.add(entry.getKey());
        }
        return keys;
    }
}
