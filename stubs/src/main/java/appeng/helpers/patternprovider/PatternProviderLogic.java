// Stand-in for AE2's appeng.helpers.patternprovider.PatternProviderLogic: a pattern provider's behaviour. It pushes a
// pattern's inputs into the first neighbour that has storage, and keeps what did not fit to send later (busy until then).
// With a lock mode set, each push locks it until unlock(); blocking mode is only reported.
package appeng.helpers.patternprovider;

import appeng.api.behaviors.ExternalStorageStrategy;
import appeng.api.config.Actionable;
import appeng.api.config.LockCraftingMode;
import appeng.api.config.Settings;
import appeng.api.crafting.IPatternDetails;
import appeng.api.networking.IManagedGridNode;
import appeng.api.networking.crafting.ICraftingProvider;
import appeng.api.stacks.AEKeyType;
import appeng.api.stacks.GenericStack;
import appeng.api.stacks.KeyCounter;
import appeng.api.util.IConfigManager;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.Direction;

public class PatternProviderLogic implements ICraftingProvider {
    private final PatternProviderLogicHost host;
    private final IManagedGridNode mainNode;
    private final List<IPatternDetails> patterns = new ArrayList<>();
    /** Inputs pushed that the target did not take yet. */
    private final List<GenericStack> sendList = new ArrayList<>();
    private final Map<Direction, PatternProviderTargetCache> targetCaches = new EnumMap<>(Direction.class);
    private boolean blocking;
    private LockCraftingMode lockMode = LockCraftingMode.NONE;
    private LockCraftingMode lockedReason = LockCraftingMode.NONE;
    private final IConfigManager configManager = new IConfigManager() {
        @SuppressWarnings("unchecked")
        @Override public <T extends Enum<T>> T getSetting(appeng.api.config.Setting<T> setting) {
            if (setting == Settings.LOCK_CRAFTING_MODE) return (T) lockMode;
            throw new IllegalArgumentException("Unknown setting " + setting.getName());
        }
    };

    public PatternProviderLogic(IManagedGridNode mainNode, PatternProviderLogicHost host) {
        this.mainNode = mainNode;
        this.host = host;
    }

    @Override public List<IPatternDetails> getAvailablePatterns() { return patterns; }

    public void addPattern(IPatternDetails pattern) { patterns.add(pattern); }

    /** Places a neighbour on this side, reached through these strategies (one per key type). */
    public void setTarget(Direction side, Map<AEKeyType, ExternalStorageStrategy> strategies) {
        targetCaches.put(side, new PatternProviderTargetCache(strategies));
    }

    @Override
    public boolean pushPattern(IPatternDetails patternDetails, KeyCounter[] inputHolder) {
        if (!mainNode.isActive() || !patterns.contains(patternDetails) || isBusy()
                || getCraftingLockedReason() != LockCraftingMode.NONE) return false;
        for (Direction side : getActiveSides()) {
            PatternProviderTarget target = findAdapter(side);
            if (target == null) continue;
            patternDetails.pushInputsToExternalInventory(inputHolder, (key, amount) -> {
                long inserted = target.insert(key, amount, Actionable.MODULATE);
                if (inserted < amount) sendList.add(new GenericStack(key, amount - inserted));
            });
            lockedReason = lockMode;
            return true;
        }
        return false;
    }

    public void setBlocking(boolean blocking) { this.blocking = blocking; }

    public void setLockCraftingMode(LockCraftingMode mode) { lockMode = mode; }

    /** What the lock waits for (a pulse, the result) came: pushing is allowed again. */
    public void unlock() { lockedReason = LockCraftingMode.NONE; }

    public IConfigManager getConfigManager() { return configManager; }

    public LockCraftingMode getCraftingLockedReason() { return lockedReason; }

    public boolean isBlocking() { return blocking; }

    @Override public boolean isBusy() { return !sendList.isEmpty(); }

    private Set<Direction> getActiveSides() {
        return targetCaches.isEmpty() ? EnumSet.noneOf(Direction.class) : EnumSet.copyOf(targetCaches.keySet());
    }

    private PatternProviderTarget findAdapter(Direction side) {
        PatternProviderTargetCache cache = targetCaches.get(side);
        return cache == null ? null : cache.find();
    }
}
