// Stand-in for AE2's appeng.api.implementations.blockentities.ICraftingMachine: a machine that takes whole patterns.
package appeng.api.implementations.blockentities;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import org.jetbrains.annotations.Nullable;

public interface ICraftingMachine {
    boolean acceptsPlans();

    /** The crafting machine of the block entity, if it is one. */
    static @Nullable ICraftingMachine of(Level level, BlockPos pos, Direction side, @Nullable BlockEntity blockEntity) {
        return blockEntity instanceof ICraftingMachine machine ? machine : null;
    }
}
