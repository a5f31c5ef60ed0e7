// Stand-in for AE2's appeng.me.Grid: an ME network holding crafting providers and a storage.
package appeng.me;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.SetMultimap;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import appeng.api.config.Actionable;
import appeng.api.crafting.IPatternDetails;
import appeng.api.networking.IGrid;
import appeng.api.networking.crafting.ICraftingProvider;
import appeng.api.stacks.AEKey;
import appeng.me.service.CraftingService;
import appeng.me.service.StorageService;

public class Grid implements IGrid {
    private final List<ICraftingProvider> providers = new CopyOnWriteArrayList<>();
    private final CraftingService craftingService = new CraftingService(providers);
    private final StorageService storageService = new StorageService();

    /** Machines on the grid, by their class. */
    private final SetMultimap<Class<?>, Object> machines = LinkedHashMultimap.create();

    @Override public CraftingService getCraftingService() { return craftingService; }

    /** Joins a machine (a node's owner) to the grid. */
    public synchronized void add(Object machine) { machines.put(machine.getClass(), machine); }

    public synchronized void remove(Object machine) { machines.remove(machine.getClass(), machine); }

    /** The machines of exactly this class. */
    @SuppressWarnings("unchecked")
    public synchronized <T> Set<T> getMachines(Class<T> machineClass) { return (Set<T>) ImmutableSet.copyOf(machines.get(machineClass)); }
    @Override public StorageService getStorageService() { return storageService; }

    /** Connects a provider; its patterns and emitters count from now on, after those of earlier providers. */
    public void addProvider(ICraftingProvider provider) { providers.add(provider); }

    public void removeProvider(ICraftingProvider provider) { providers.remove(provider); }

    /** Connects a provider holding these patterns, and returns it. */
    public ICraftingProvider addPatterns(IPatternDetails... patterns) {
        var list = List.of(patterns);
        ICraftingProvider provider = () -> list;
        addProvider(provider);
        return provider;
    }

    /** Connects an emitter that makes the key on request, and returns it. */
    public ICraftingProvider addEmitter(AEKey key) {
        var provider = new ICraftingProvider() {
            @Override public List<IPatternDetails> getAvailablePatterns() { return List.of(); }
            @Override public Set<AEKey> getEmitableItems() { return Set.of(key); }
        };
        addProvider(provider);
        return provider;
    }

    /** Puts the amount of the key into the network's storage. */
    public void addStock(AEKey key, long amount) {
        storageService.getInventory().insert(key, amount, Actionable.MODULATE, null);
    }
}
