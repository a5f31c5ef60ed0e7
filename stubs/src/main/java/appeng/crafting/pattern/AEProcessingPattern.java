// Stand-in for AE2's appeng.crafting.pattern.AEProcessingPattern: a processing pattern that takes fixed
// inputs and gives fixed outputs; equal keys are summed into one input or output.
package appeng.crafting.pattern;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import appeng.api.crafting.IPatternDetails;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.GenericStack;
import net.minecraft.world.level.Level;
import org.jetbrains.annotations.Nullable;

public class AEProcessingPattern implements IPatternDetails {
    private final AEItemKey definition;
    private final IInput[] inputs;
    private final GenericStack[] outputs;

    /** sparseInputs and sparseOutputs may contain nulls for empty slots; there must be an output. */
    public AEProcessingPattern(AEItemKey definition, GenericStack[] sparseInputs, GenericStack[] sparseOutputs) {
        this.definition = definition;
        this.inputs = condense(sparseInputs).stream().map(Input::new).toArray(IInput[]::new);
        this.outputs = condense(sparseOutputs).toArray(GenericStack[]::new);
        if (outputs.length == 0) throw new IllegalArgumentException("A processing pattern needs an output");
    }

    @Override public AEItemKey getDefinition() { return definition; }
    @Override public IInput[] getInputs() { return inputs; }
    @Override public GenericStack[] getOutputs() { return outputs; }

    private static List<GenericStack> condense(GenericStack[] sparse) {
        var totals = new LinkedHashMap<AEKey, Long>();
        for (var stack : sparse) {
            if (stack != null && stack.amount() > 0) totals.merge(stack.what(), stack.amount(), Math::addExact);
        }
        var result = new ArrayList<GenericStack>();
        totals.forEach((key, amount) -> result.add(new GenericStack(key, amount)));
        return result;
    }

    /** Patterns are equal when their encoded pattern items are. */
    @Override public boolean equals(Object other) {
        return other instanceof AEProcessingPattern pattern && pattern.getClass() == getClass()
                && pattern.definition.equals(definition);
    }
    @Override public int hashCode() { return definition.hashCode(); }
    @Override public String toString() { return "AEProcessingPattern" + List.of(outputs); }

    /** One input: exactly its template key, nothing left over. */
    public static final class Input implements IInput {
        private final GenericStack[] template;

        Input(GenericStack template) { this.template = new GenericStack[] { template }; }

        @Override public GenericStack[] getPossibleInputs() { return template; }
        @Override public long getMultiplier() { return 1; }
        @Override public boolean isValid(AEKey input, Level level) { return input.equals(template[0].what()); }
        @Override public @Nullable AEKey getRemainingKey(AEKey template) { return null; }
    }
}
