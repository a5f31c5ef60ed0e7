// Stand-in for AE2's appeng.helpers.patternprovider.PatternProviderLogic: a pattern provider's behaviour. Only its
// shape matters for now (a mixin target); pushing comes in a later step.
package appeng.helpers.patternprovider;

import appeng.api.config.LockCraftingMode;
import appeng.api.config.Settings;
import appeng.api.crafting.IPatternDetails;
import appeng.api.networking.IManagedGridNode;
import appeng.api.networking.crafting.ICraftingProvider;
import appeng.api.stacks.KeyCounter;
import appeng.api.util.IConfigManager;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.Direction;

public class PatternProviderLogic implements ICraftingProvider {
    private final PatternProviderLogicHost host;
    private final IManagedGridNode mainNode;
    private final List<IPatternDetails> patterns = new ArrayList<>();
    private final IConfigManager configManager = new IConfigManager() {
        @SuppressWarnings("unchecked")
        @Override public <T extends Enum<T>> T getSetting(appeng.api.config.Setting<T> setting) {
            if (setting == Settings.LOCK_CRAFTING_MODE) return (T) LockCraftingMode.NONE;
            throw new IllegalArgumentException("Unknown setting " + setting.getName());
        }
    };

    public PatternProviderLogic(IManagedGridNode mainNode, PatternProviderLogicHost host) {
        this.mainNode = mainNode;
        this.host = host;
    }

    @Override public List<IPatternDetails> getAvailablePatterns() { return patterns; }

    @Override public boolean pushPattern(IPatternDetails patternDetails, KeyCounter[] inputHolder) { return false; }

    public IConfigManager getConfigManager() { return configManager; }

    public LockCraftingMode getCraftingLockedReason() { return LockCraftingMode.NONE; }

    public boolean isBlocking() { return false; }

    @Override public boolean isBusy() { return false; }

    private Set<Direction> getActiveSides() { return EnumSet.allOf(Direction.class); }

    private PatternProviderTarget findAdapter(Direction side) { return null; }
}
