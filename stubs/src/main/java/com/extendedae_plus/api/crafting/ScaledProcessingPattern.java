// Stand-in for ExtendedAE Plus' com.extendedae_plus.api.crafting.ScaledProcessingPattern: a processing
// pattern run as one craft of its original times a multiplier.
package com.extendedae_plus.api.crafting;

import java.util.Arrays;

import appeng.api.crafting.IPatternDetails;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.GenericStack;
import appeng.crafting.pattern.AEProcessingPattern;
import net.minecraft.world.level.Level;
import org.jetbrains.annotations.Nullable;

public class ScaledProcessingPattern implements IPatternDetails {
    private final AEProcessingPattern original;
    private final long multiplier;
    private final IInput[] inputs;
    private final GenericStack[] outputs;

    public ScaledProcessingPattern(AEProcessingPattern original, long multiplier) {
        if (multiplier <= 0) throw new IllegalArgumentException("The multiplier must be positive");
        this.original = original;
        this.multiplier = multiplier;
        this.inputs = Arrays.stream(original.getInputs()).map(ScaledInput::new).toArray(IInput[]::new);
        this.outputs = Arrays.stream(original.getOutputs())
                .map(stack -> new GenericStack(stack.what(), Math.multiplyExact(stack.amount(), multiplier)))
                .toArray(GenericStack[]::new);
    }

    @Override public final AEItemKey getDefinition() { return original.getDefinition(); }
    @Override public final IInput[] getInputs() { return inputs; }
    @Override public final GenericStack[] getOutputs() { return outputs; }

    public AEProcessingPattern getOriginal() { return original; }

    public long getMultiplier() { return multiplier; }

    @Override public String toString() { return multiplier + " x " + original; }

    /** An input of the original, needed multiplier times as often. */
    private final class ScaledInput implements IInput {
        private final IInput input;

        ScaledInput(IInput input) { this.input = input; }

        @Override public GenericStack[] getPossibleInputs() { return input.getPossibleInputs(); }
        @Override public long getMultiplier() { return Math.multiplyExact(input.getMultiplier(), multiplier); }
        @Override public boolean isValid(AEKey key, Level level) { return input.isValid(key, level); }
        @Override public @Nullable AEKey getRemainingKey(AEKey template) { return input.getRemainingKey(template); }
    }
}
