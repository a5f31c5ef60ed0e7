// Stand-in for Minecraft's net.minecraft.world.item.crafting.Ingredient: the items one recipe cell accepts.
package net.minecraft.world.item.crafting;

import java.util.Arrays;
import java.util.function.Predicate;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class Ingredient implements Predicate<ItemStack> {
    /** Accepts only an empty cell. */
    public static final Ingredient EMPTY = new Ingredient(new Item[0]);

    private final Item[] items;

    protected Ingredient(Item[] items) { this.items = items.clone(); }

    public static Ingredient of(Item... items) { return items.length == 0 ? EMPTY : new Ingredient(items); }

    /** getItems(): one stack of each accepted item. */
    public ItemStack[] m_43908_() {
        return Arrays.stream(items).map(ItemStack::new).toArray(ItemStack[]::new);
    }

    public boolean isEmpty() { return items.length == 0; }

    /** Whether the stack fits this cell: an empty stack fits only the empty ingredient; tags are not looked at. */
    @Override public boolean test(ItemStack stack) {
        if (stack == null || stack.m_41619_()) return items.length == 0;
        for (var item : items) if (item == stack.m_41720_()) return true;
        return false;
    }

    @Override public String toString() { return Arrays.toString(items); }
}
