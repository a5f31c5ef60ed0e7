// Stand-in for Minecraft's net.minecraft.core.NonNullList: a fixed list that holds no nulls.
package net.minecraft.core;

import java.util.AbstractList;
import java.util.List;

public final class NonNullList<E> extends AbstractList<E> {
    private final List<E> elements;

    private NonNullList(List<E> elements) { this.elements = elements; }

    /** A list of the given elements; List.copyOf rejects nulls. */
    public static <E> NonNullList<E> copyOf(List<? extends E> elements) { return new NonNullList<>(List.copyOf(elements)); }

    @Override public E get(int index) { return elements.get(index); }
    @Override public int size() { return elements.size(); }
}
