// Stand-in for AE2's appeng.crafting.pattern.AECraftingPattern: a 3x3 crafting-table pattern backed by its
// recipe. Each filled cell is one input; substitutes are whatever the recipe accepts in that cell.
package appeng.crafting.pattern;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Objects;

import appeng.api.crafting.IPatternDetails;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.GenericStack;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.inventory.TransientCraftingContainer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.level.Level;
import org.jetbrains.annotations.Nullable;

/**
 * Built straight from a recipe and a filled grid, where AE2's AECraftingPattern decodes both from
 * the encoded pattern item with a level; this stub also has no fluid substitution.
 */
public class AECraftingPattern implements IPatternDetails {
    private final AEItemKey definition;
    private final CraftingRecipe recipe;
    private final boolean canSubstitute;
    private final GenericStack[] sparseInputs = new GenericStack[9];
    private final IInput[] inputs;
    private final GenericStack[] outputs;

    /**
     * sparseInputs are the grid cells row by row (index y * 3 + x), null for an empty cell, one item each.
     * The recipe must match them.
     */
    public AECraftingPattern(AEItemKey definition, CraftingRecipe recipe, GenericStack[] sparseInputs,
                             boolean canSubstitute) {
        this.definition = definition;
        this.recipe = recipe;
        this.canSubstitute = canSubstitute;
        if (sparseInputs.length > 9) throw new IllegalArgumentException("A crafting grid has 9 cells");
        for (int slot = 0; slot < sparseInputs.length; slot++) {
            var cell = sparseInputs[slot];
            if (cell == null) continue;
            if (!(cell.what() instanceof AEItemKey)) throw new IllegalArgumentException("Crafting cells hold items");
            this.sparseInputs[slot] = new GenericStack(cell.what(), 1);
        }
        if (!recipe.matches(grid(-1, null), null)) throw new IllegalArgumentException("The recipe does not match the grid");
        // The result is taken with an empty registry access rather than the level's, which AE2
        // uses.
        ItemStack result = recipe.m_8043_(RegistryAccess.EMPTY);
        this.outputs = new GenericStack[] { new GenericStack(Objects.requireNonNull(AEItemKey.of(result)), result.m_41613_()) };

        var inputs = new ArrayList<IInput>();
        for (int slot = 0; slot < 9; slot++) {
            if (this.sparseInputs[slot] != null) inputs.add(new Input(this.sparseInputs[slot].what(), slot));
        }
        this.inputs = inputs.toArray(IInput[]::new);
    }

    @Override public AEItemKey getDefinition() { return definition; }
    @Override public IInput[] getInputs() { return inputs; }
    @Override public GenericStack[] getOutputs() { return outputs; }
    public boolean canSubstitute() { return canSubstitute; }
    public GenericStack[] getSparseInputs() { return sparseInputs.clone(); }

    /** The encoded grid, with the cell at slot (if any) holding the replacement instead. */
    private TransientCraftingContainer grid(int slot, @Nullable ItemStack replacement) {
        var grid = new TransientCraftingContainer(3, 3);
        for (int i = 0; i < 9; i++) {
            if (i == slot) grid.setItem(i, replacement);
            else if (sparseInputs[i] != null) grid.setItem(i, ((AEItemKey) sparseInputs[i].what()).toStack());
        }
        return grid;
    }

    /** Patterns are equal when their encoded pattern items are. */
    @Override public boolean equals(Object other) {
        return other instanceof AECraftingPattern pattern && pattern.getClass() == getClass()
                && pattern.definition.equals(definition);
    }
    @Override public int hashCode() { return definition.hashCode(); }
    @Override public String toString() { return "AECraftingPattern" + Arrays.toString(outputs); }

    /** One filled cell: its recipe ingredient decides which substitutes fit. */
    public final class Input implements IInput {
        private final AEKey template;
        private final int slot;
        private final GenericStack[] possible;

        Input(AEKey template, int slot) {
            this.template = template;
            this.slot = slot;
            var keys = new LinkedHashSet<AEKey>();
            keys.add(template);
            if (canSubstitute) {
                for (var ingredient : recipe.m_7527_()) {
                    for (var stack : ingredient.m_43908_()) {
                        var key = AEItemKey.of(stack.m_41720_());
                        if (!keys.contains(key) && isValid(key, null)) keys.add(key);
                    }
                }
            }
            this.possible = keys.stream().map(key -> new GenericStack(key, 1)).toArray(GenericStack[]::new);
        }

        @Override public GenericStack[] getPossibleInputs() { return possible.clone(); }
        @Override public long getMultiplier() { return 1; }

        @Override public boolean isValid(AEKey input, @Nullable Level level) {
            if (input.equals(template)) return true;
            return canSubstitute && input instanceof AEItemKey item && recipe.matches(grid(slot, item.toStack()), level);
        }

        /** What the recipe leaves in the cell after using the key: the item's crafting remainder. */
        @Override public @Nullable AEKey getRemainingKey(AEKey used) {
            if (!(used instanceof AEItemKey item)) return null;
            Item type = item.getItem();
            ItemStack remainder = type.getCraftingRemainingItem(item.toStack());
            return AEItemKey.of(remainder);
        }
    }
}
