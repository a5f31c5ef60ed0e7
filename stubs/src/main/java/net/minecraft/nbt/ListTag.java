// Stand-in for Minecraft's net.minecraft.nbt.ListTag: an ordered list of tags.
package net.minecraft.nbt;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> elements = new ArrayList<>();

    @Override public Tag get(int index) { return elements.get(index); }
    @Override public int size() { return elements.size(); }
    @Override public Tag set(int index, Tag tag) { return elements.set(index, Objects.requireNonNull(tag)); }
    @Override public void add(int index, Tag tag) { elements.add(index, Objects.requireNonNull(tag)); }
    @Override public Tag remove(int index) { return elements.remove(index); }

    /** The element at index if it is a compound, otherwise an empty compound. */
    public CompoundTag getCompound(int index) {
        return index >= 0 && index < size() && get(index) instanceof CompoundTag tag ? tag : new CompoundTag();
    }

    /** copy(): every element is copied too. */
    @Override public ListTag m_6426_() {
        var copy = new ListTag();
        for (var element : elements) copy.add(element.m_6426_());
        return copy;
    }

    @Override public String toString() {
        var text = new StringBuilder("[");
        for (var element : elements) {
            if (text.length() > 1) text.append(',');
            text.append(element);
        }
        return text.append(']').toString();
    }
}
