// Stand-in for AE2's appeng.helpers.patternprovider.PatternProviderLogicHost: the block or part holding a provider's logic.
package appeng.helpers.patternprovider;

import net.minecraft.world.level.block.entity.BlockEntity;

public interface PatternProviderLogicHost {
    BlockEntity getBlockEntity();
}
