/*
 * Decides, for one input slot of a crafting pattern backed by a shaped, shapeless or audited
 * strict shaped recipe, whether another item may stand in for the encoded one and what it leaves
 * behind. capture reads the recipe behind an AECraftingPattern reflectively. It collects each
 * ingredient's accepted items and the encoded 3x3 grid, then binds each pattern input to one grid
 * slot. evaluate and returnFamilyUpperBound test a candidate by putting it into that slot and
 * matching the whole grid against the recipe again. Each verdict is cached per item in an identity
 * map.
 */
package com.jalbeno.addon.nativeengine;

import appeng.api.crafting.IPatternDetails;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.GenericStack;
import appeng.crafting.pattern.AECraftingPattern;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.ShapedRecipe;
import net.minecraft.world.item.crafting.ShapelessRecipe;
import net.minecraft.world.level.Level;

/** Substitution rule for one input slot of a captured 3x3 crafting pattern. */
final class NativeCraftingRule {
    /**
     * Result of evaluate: accepted tells whether the item may fill the slot, and remainder is the
     * key stored for it in the remainders map, which may itself be null.
     */
    record Decision(boolean accepted, AEKey remainder) {
    }

    /**
     * Shared answer for every refused input; its remainder is null.
     */
    private static final Decision REJECTED = new Decision(false, null);
    /**
     * Null when the recipe field can't be found or made accessible, which makes capture return
     * null and recipeKind fall back to the pattern's class name.
     */
    private static final Field RECIPE = recipeField();

    private final List<Set<Item>> ingredients;
    private final Item[] encoded;
    private final int width;
    private final int height;
    private final int slot;
    private final boolean mirror;
    private final boolean matchSize;
    private final AEKey primary;
    private final Map<Item, AEKey> remainders;
    /**
     * Per accepted item, the keys it may turn into when used, filled once in the constructor;
     * items with no known family are absent.
     */
    private final Map<Item, AEKey[]> returnFamilies;
    /**
     * Cache of matches verdicts keyed by item identity; entries are only added, one per new
     * candidate item.
     */
    private final Map<Item, Boolean> matches = new IdentityHashMap<>();

    private NativeCraftingRule(
            List<Set<Item>> ingredients,
            Item[] encoded,
            int width,
            int height,
            int slot,
            AEKey primary,
            Map<Item, AEKey> remainders,
            boolean mirror,
            boolean matchSize) {
        this.ingredients = ingredients;
        this.encoded = encoded;
        this.width = width;
        this.height = height;
        this.slot = slot;
        this.primary = primary;
        this.remainders = remainders;
        this.returnFamilies = new IdentityHashMap<>();
        // An item with a stored remainder gets a family of that one key, or an empty family when
        // the stored remainder is null; any other item asks NativeToolRule once, and a null answer
        // leaves it out.
        for (Set<Item> ingredient : ingredients) {
            for (Item item : ingredient) {
                if (remainders.containsKey(item)) {
                    AEKey key = remainders.get(item);
                    returnFamilies.put(item, key == null ? new AEKey[0] : new AEKey[]{key});
                } else if (!returnFamilies.containsKey(item)) {
                    AEKey[] family = NativeToolRule.returnFamilyUpperBound(item);
                    if (family != null) returnFamilies.put(item, family);
                }
            }
        }
        this.mirror = mirror;
        this.matchSize = matchSize;
    }

    /** Returns {@code null} when the loaded recipe contract is outside the audited subset. */
    static NativeCraftingRule[] capture(AECraftingPattern pattern, Level level) {
        // Only substitutable patterns are handled, and only when the recipe field was reachable.
        if (!pattern.canSubstitute() || RECIPE == null) return null;
        try {
            CraftingRecipe recipe = (CraftingRecipe) RECIPE.get(pattern);
            // The gtceu strict shaped recipe counts only under the audited gtceu version; any
            // recipe type other than plain shaped, plain shapeless or that one yields null.
            boolean strict = recipe.getClass().getName().equals("com.gregtechceu.gtceu.api.recipe.StrictShapedRecipe")
                    && NativeToolRule.auditedVersion();
            if (recipe.getClass() != ShapedRecipe.class && recipe.getClass() != ShapelessRecipe.class
                    && !strict) return null;
            // matchSize is read only for strict recipes, and those also get mirroring turned off,
            // since !strict is passed as mirror below.
            boolean matchSize = strict && (Boolean) recipe.getClass().getMethod("isMatchSize").invoke(recipe);
            ItemStack result = recipe.m_8043_(level.m_9598_());
            GenericStack output = pattern.getPrimaryOutput();
            // The recipe's result must equal the pattern's primary output in both key and amount,
            // otherwise the recipe isn't taken to describe this pattern.
            if (!Objects.equals(AEItemKey.of(result), output.what()) || result.m_41613_() != output.amount()) {
                return null;
            }

            List<Set<Item>> ingredients = new ArrayList<>();
            Map<Item, AEKey> remainders = new IdentityHashMap<>();
            // Ingredients keep recipe order, and any Ingredient subclass makes capture give up, so
            // only a plain Ingredient's listed stacks decide matching.
            for (var ingredient : recipe.m_7527_()) {
                if (ingredient.getClass() != Ingredient.class) return null;
                Set<Item> accepted = Collections.newSetFromMap(new IdentityHashMap<>());
                for (ItemStack candidate : ingredient.m_43908_()) {
                    Item item = candidate.m_41720_();
                    accepted.add(item);
                    // Remainders are recorded only for items whose class is exactly Item; items of
                    // subclasses stay out of the map, which makes covers false and evaluate return
                    // null for them.
                    if (item.getClass() == Item.class) {
                        remainders.put(item, item.m_41469_() == null ? null : AEItemKey.of(item.m_41469_()));
                    }
                }
                ingredients.add(Collections.unmodifiableSet(accepted));
            }
            // The sparse inputs form the 3x3 grid in row-major order, matching the y * 3 + x
            // indexing used later; a non-item key in any cell gives null.
            GenericStack[] sparse = pattern.getSparseInputs();
            Item[] grid = new Item[9];
            for (int i = 0; i < grid.length; i++) {
                if (sparse[i] == null) continue;
                if (!(sparse[i].what() instanceof AEItemKey key)) return null;
                grid[i] = key.getItem();
            }
            // A width of zero tells matches the recipe is shapeless.
            int recipeWidth = recipe instanceof ShapedRecipe shaped ? shaped.m_44220_() : 0;
            int recipeHeight = recipe instanceof ShapedRecipe shaped ? shaped.m_44221_() : 0;
            var apiInputs = pattern.getInputs();
            NativeCraftingRule[] captured = new NativeCraftingRule[apiInputs.length];
            boolean[] bound = new boolean[sparse.length];
            for (int input = 0; input < apiInputs.length; input++) {
                // Each API input is bound to the first grid slot holding its first possible key that
                // no earlier input took; an input found in no slot leaves a null entry.
                AEKey primary = apiInputs[input].getPossibleInputs()[0].what();
                for (int slot = 0; slot < sparse.length; slot++) {
                    // Example: two inputs keyed as planks, with planks in slots 0 and 1, bind to
                    // slots 0 and 1 in turn, because bound keeps the second from taking slot 0
                    // again.
                    if (sparse[slot] == null || bound[slot] || !sparse[slot].what().equals(primary)) continue;
                    bound[slot] = true;
                    // Every rule gets the same grid and remainders map and an equal ingredient
                    // list; only slot and primary differ.
                    captured[input] = new NativeCraftingRule(
                            List.copyOf(ingredients), grid, recipeWidth, recipeHeight, slot,
                            primary, remainders, !strict, matchSize);
                    break;
                }
            }
            return captured;
        } catch (ReflectiveOperationException ignored) {
            // A reflective failure, including a missing isMatchSize method, yields null.
            return null;
        }
    }

    /**
     * True for non-item keys and for items with a recorded remainder; false for any other item,
     * whether or not it fits the slot.
     */
    boolean covers(AEKey input) {
        return !(input instanceof AEItemKey item) || remainders.containsKey(item.getItem());
    }

    /**
     * Gives an empty array for non-items and for items that don't fit the slot, null when a
     * fitting item has no known family, and otherwise a clone of the stored family.
     */
    AEKey[] returnFamilyUpperBound(AEKey input) {
        if (!(input instanceof AEItemKey item)
                || !primary.equals(input) && !matches.computeIfAbsent(item.getItem(), this::matches)) {
            return new AEKey[0];
        }
        AEKey[] family = returnFamilies.get(item.getItem());
        return family == null ? null : family.clone();
    }

    /**
     * Returns REJECTED for non-items and non-fitting items, an accepted Decision when the item has
     * a recorded remainder, and null when it fits but has none recorded.
     */
    Decision evaluate(AEKey input) {
        if (!(input instanceof AEItemKey item)) return REJECTED;
        boolean accepted = primary.equals(input) || matches.computeIfAbsent(item.getItem(), this::matches);
        if (!accepted) return REJECTED;
        return remainders.containsKey(item.getItem())
                ? new Decision(true, remainders.get(item.getItem()))
                : null;
    }

    /**
     * Tests the whole grid with the candidate in this rule's slot and every other cell as encoded.
     */
    private boolean matches(Item replacement) {
        // dead holds one flag per subset of ingredients, so 4 ingredients need 16 flags.
        if (width == 0) return shapeless(0, 0, replacement, new boolean[1 << ingredients.size()]);
        // A size-matching strict recipe fits only when its shape is a full 3x3, placed at offset
        // zero.
        if (matchSize && (width != 3 || height != 3)) return false;
        // Every offset that keeps the shape inside the grid is tried; a 2x2 shape has 4 offsets,
        // from (0,0) to (1,1).
        for (int y = 0; y <= 3 - height; y++) {
            for (int x = 0; x <= 3 - width; x++) {
                if (shaped(x, y, false, replacement) || mirror && shaped(x, y, true, replacement)) return true;
            }
        }
        return false;
    }

    /**
     * Cells outside the shape must be empty, and cells inside must hold an item of the ingredient
     * at that position. With reflect the column is mirrored, so for width 3, rx 0 reads column 2.
     */
    private boolean shaped(int ox, int oy, boolean reflect, Item replacement) {
        for (int y = 0; y < 3; y++) {
            for (int x = 0; x < 3; x++) {
                int rx = x - ox;
                int ry = y - oy;
                Set<Item> expected = rx >= 0 && ry >= 0 && rx < width && ry < height
                        ? ingredients.get(ry * width + (reflect ? width - rx - 1 : rx))
                        : Set.of();
                Item actual = y * 3 + x == slot ? replacement : encoded[y * 3 + x];
                // An empty expected set matches only an empty cell.
                if (actual == null ? !expected.isEmpty() : !expected.contains(actual)) return false;
            }
        }
        return true;
    }

    /**
     * Depth-first pairing of filled cells, in grid order, with distinct ingredients; empty cells
     * are skipped, but this rule's slot is never skipped and holds the replacement.
     */
    private boolean shapeless(int cell, int used, Item replacement, boolean[] dead) {
        while (cell < encoded.length && (cell != slot && encoded[cell] == null)) cell++;
        // Past the last filled cell the match holds only if every ingredient was used; 3
        // ingredients need a bit count of 3.
        if (cell == encoded.length) return Integer.bitCount(used) == ingredients.size();
        // Each filled cell sets one bit, so the used mask alone fixes the next cell, and a failed
        // mask can be remembered without the cell index.
        if (dead[used]) return false;
        Item actual = cell == slot ? replacement : encoded[cell];
        for (int i = 0; i < ingredients.size(); i++) {
            int bit = 1 << i;
            if ((used & bit) == 0 && ingredients.get(i).contains(actual)
                    && shapeless(cell + 1, used | bit, replacement, dead)) return true;
        }
        // Every ingredient choice failed from this mask, so any later branch reaching the same
        // mask stops at once.
        dead[used] = true;
        return false;
    }

    /**
     * Looks up AECraftingPattern's private recipe field once for RECIPE; a missing field or
     * refused access gives null.
     */
    private static Field recipeField() {
        try {
            Field field = AECraftingPattern.class.getDeclaredField("recipe");
            return field.trySetAccessible() ? field : null;
        } catch (ReflectiveOperationException | SecurityException ignored) {
            return null;
        }
    }

    /**
     * Names the recipe class behind a crafting pattern. It falls back to the pattern's own class
     * name when the pattern isn't one or the field is unavailable, and gives "unknown" on a
     * refused read.
     */
    static String recipeKind(IPatternDetails pattern) {
        if (!(pattern instanceof AECraftingPattern) || RECIPE == null) return pattern.getClass().getSimpleName();
        try {
            return RECIPE.get(pattern).getClass().getSimpleName();
        } catch (IllegalAccessException ignored) {
            return "unknown";
        }
    }
}
