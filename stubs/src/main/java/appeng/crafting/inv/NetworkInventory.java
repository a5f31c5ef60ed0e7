// Stand-in for AE2's network inventory of a crafting calculation (the type of CraftingCalculation.networkInv).
package appeng.crafting.inv;

import appeng.api.stacks.AEKey;
import appeng.api.stacks.KeyCounter;

public class NetworkInventory {
    private final KeyCounter list = new KeyCounter();

    public void addAll(KeyCounter stock) { list.addAll(stock); }

    /** The stored amount of the key; never negative. */
    public long get(AEKey key) { return Math.max(0, list.get(key)); }
}
