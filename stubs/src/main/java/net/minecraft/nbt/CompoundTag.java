// Stand-in for Minecraft's net.minecraft.nbt.CompoundTag: typed values by name, deep copies and SNBT text.
package net.minecraft.nbt;

import java.util.Map;
import java.util.TreeMap;

public class CompoundTag implements Tag {
    private final Map<String, Object> values = new TreeMap<>();

    /** getInt */
    public int m_128451_(String key) { return values.get(key) instanceof Integer value ? value : 0; }
    /** putInt */
    public void m_128405_(String key, int value) { values.put(key, value); }
    public void putString(String key, String value) { values.put(key, value); }
    public String getString(String key) { return values.get(key) instanceof String value ? value : ""; }
    public void putBoolean(String key, boolean value) { values.put(key, (byte) (value ? 1 : 0)); }
    /** getBoolean */
    public boolean m_128471_(String key) { return values.get(key) instanceof Byte value && value != 0; }
    public void put(String key, Tag value) { values.put(key, value); }
    /** getList: a missing or differently typed entry reads as an empty list. */
    public ListTag getList(String key) { return values.get(key) instanceof ListTag value ? value : new ListTag(); }
    /** getCompound: a missing or differently typed entry reads as an empty tag. */
    public CompoundTag m_128469_(String key) {
        return values.get(key) instanceof CompoundTag value ? value : new CompoundTag();
    }
    /** contains(key) */
    public boolean m_128441_(String key) { return values.containsKey(key); }
    /** contains(key, type): 1 byte, 3 int, 8 string, 9 list, 10 compound; 99 any number. */
    public boolean m_128425_(String key, int type) {
        int actual = typeOf(values.get(key));
        return actual == type || type == 99 && (actual == 1 || actual == 3);
    }
    /** remove */
    public void m_128473_(String key) { values.remove(key); }
    public boolean isEmpty() { return values.isEmpty(); }
    public java.util.Set<String> getAllKeys() { return values.keySet(); }

    /** copy(): nested compounds and lists are copied too. */
    @Override public CompoundTag m_6426_() {
        var copy = new CompoundTag();
        values.forEach((key, value) -> copy.values.put(key, value instanceof Tag tag ? tag.m_6426_() : value));
        return copy;
    }

    /** sizeInBytes(): an estimate of the encoded size. */
    public int m_263179_() { return 48 + toString().length() * 2; }

    private static int typeOf(Object value) {
        if (value instanceof Byte) return 1;
        if (value instanceof Integer) return 3;
        if (value instanceof String) return 8;
        if (value instanceof ListTag) return 9;
        if (value instanceof CompoundTag) return 10;
        return 0;
    }

    @Override public boolean equals(Object other) { return other instanceof CompoundTag tag && tag.values.equals(values); }
    @Override public int hashCode() { return values.hashCode(); }

    /** SNBT text with sorted keys, so equal tags print alike. */
    @Override public String toString() {
        var text = new StringBuilder("{");
        values.forEach((key, value) -> {
            if (text.length() > 1) text.append(',');
            text.append(key).append(':');
            if (value instanceof String string) text.append('"').append(string.replace("\"", "\\\"")).append('"');
            else if (value instanceof Byte b) text.append(b).append('b');
            else text.append(value);
        });
        return text.append('}').toString();
    }
}
