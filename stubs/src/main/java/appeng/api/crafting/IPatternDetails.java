// Stand-in for AE2's appeng.api.crafting.IPatternDetails: a pattern with its definition, inputs and outputs.
package appeng.api.crafting;

import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.GenericStack;
import appeng.api.stacks.KeyCounter;
import net.minecraft.world.level.Level;
import org.jetbrains.annotations.Nullable;

public interface IPatternDetails {
    AEItemKey getDefinition();

    IInput[] getInputs();

    GenericStack[] getOutputs();

    default GenericStack getPrimaryOutput() { return getOutputs()[0]; }

    default boolean supportsPushInputsToExternalInventory() { return true; }

    /** Pushes, slot by slot, what each input holder contains of the keys this input accepts. */
    default void pushInputsToExternalInventory(KeyCounter[] inputHolder, PatternInputSink inputSink) {
        for (var holder : inputHolder)
            for (var entry : holder) inputSink.pushInput(entry.getKey(), entry.getLongValue());
    }

    interface IInput {
        GenericStack[] getPossibleInputs();

        long getMultiplier();

        boolean isValid(AEKey input, Level level);

        @Nullable AEKey getRemainingKey(AEKey template);
    }

    @FunctionalInterface
    interface PatternInputSink {
        void pushInput(AEKey key, long amount);
    }
}
