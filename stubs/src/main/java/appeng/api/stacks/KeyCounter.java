// Stand-in for AE2's appeng.api.stacks.KeyCounter: amounts per key, grouped by primary key.
package appeng.api.stacks;

import it.unimi.dsi.fastutil.objects.Object2LongLinkedOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2LongMap;
import it.unimi.dsi.fastutil.objects.Reference2ObjectLinkedOpenHashMap;
import it.unimi.dsi.fastutil.objects.Reference2ObjectMap;

import java.util.ArrayList;
import java.util.Iterator;

public final class KeyCounter implements Iterable<Object2LongMap.Entry<AEKey>> {
    /** One counter of variants per primary key. */
    private final Reference2ObjectMap<Object, VariantCounter> lists = new Reference2ObjectLinkedOpenHashMap<>();

    public static final class VariantCounter {
        final Object2LongLinkedOpenHashMap<AEKey> amounts = new Object2LongLinkedOpenHashMap<>();
    }

    /** The variant counter that holds the key, created on first use. */
    private VariantCounter getSubIndex(AEKey key) {
        var index = lists.get(key.getPrimaryKey());
        if (index == null) {
            // Every key gets one plain counter here, while AE2 gives damageable items a counter
            // sorted for fuzzy search.
            index = new VariantCounter();
            lists.put(key.getPrimaryKey(), index);
        }
        return index;
    }

    public void add(AEKey key, long amount) { getSubIndex(key).amounts.addTo(key, amount); }
    public void remove(AEKey key, long amount) { add(key, -amount); }
    public void set(AEKey key, long amount) { getSubIndex(key).amounts.put(key, amount); }
    public long get(AEKey key) {
        var index = lists.get(key.getPrimaryKey());
        return index == null ? 0 : index.amounts.getLong(key);
    }
    public void addAll(KeyCounter other) { other.forEach(entry -> add(entry.getKey(), entry.getLongValue())); }
    /** Drops entries whose amount is zero. */
    public void removeZeros() {
        lists.values().forEach(index -> index.amounts.values().removeIf(amount -> amount == 0));
        lists.values().removeIf(index -> index.amounts.isEmpty());
    }
    public void clear() { lists.clear(); }
    public boolean isEmpty() {
        for (var index : lists.values()) if (!index.amounts.isEmpty()) return false;
        return true;
    }
    public int size() {
        int size = 0;
        for (var index : lists.values()) size += index.amounts.size();
        return size;
    }

    @Override public Iterator<Object2LongMap.Entry<AEKey>> iterator() {
        var entries = new ArrayList<Object2LongMap.Entry<AEKey>>();
        for (var index : lists.values()) entries.addAll(index.amounts.object2LongEntrySet());
        return entries.iterator();
    }
}
