// Stand-in for AE2's appeng.api.stacks.AEItemKey: an item plus its tag, equal when both are equal.
package appeng.api.stacks;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import org.jetbrains.annotations.Nullable;

public final class AEItemKey extends AEKey {
    /** Items seen by of(..), so keys read back from tags resolve to the same item objects. */
    private static final Map<ResourceLocation, Item> ITEMS = new HashMap<>();

    private final Item item;
    private final @Nullable CompoundTag tag;

    private AEItemKey(Item item, @Nullable CompoundTag tag) {
        this.item = Objects.requireNonNull(item);
        this.tag = tag == null || tag.isEmpty() ? null : tag.m_6426_();
        synchronized (ITEMS) { ITEMS.putIfAbsent(item.getId(), item); }
    }

    public static AEItemKey of(Item item) { return new AEItemKey(item, null); }
    public static AEItemKey of(Item item, @Nullable CompoundTag tag) { return new AEItemKey(item, tag); }
    public static @Nullable AEItemKey of(ItemStack stack) {
        return stack == null || stack.m_41619_() ? null : new AEItemKey(stack.m_41720_(), stack.m_41783_());
    }

    public Item getItem() { return item; }
    public @Nullable CompoundTag getTag() { return tag; }
    public CompoundTag copyTag() { return tag == null ? new CompoundTag() : tag.m_6426_(); }
    public ItemStack toStack() { return toStack(1); }
    public ItemStack toStack(int count) { return new ItemStack(item, count, tag); }

    @Override public Object getPrimaryKey() { return item; }
    @Override public ResourceLocation getId() { return item.getId(); }
    @Override public AEKeyType getType() { return AEKeyType.items(); }

    @Override protected CompoundTag toTag() {
        var result = new CompoundTag();
        result.putString("id", item.getId().toString());
        if (tag != null) result.put("tag", tag.m_6426_());
        return result;
    }

    static @Nullable AEItemKey fromTag(CompoundTag data) {
        Item item;
        // Only ids that of(..) has already seen in this run resolve here, and any other id gives
        // null, while AE2 looks the item up in the item registry.
        synchronized (ITEMS) { item = ITEMS.get(new ResourceLocation(data.getString("id"))); }
        if (item == null) return null;
        return new AEItemKey(item, data.m_128441_("tag") ? data.m_128469_("tag") : null);
    }

    @Override public boolean equals(Object other) {
        return other instanceof AEItemKey key && key.item == item && Objects.equals(key.tag, tag);
    }
    @Override public int hashCode() { return System.identityHashCode(item) * 31 + Objects.hashCode(tag); }
    @Override public String toString() { return tag == null ? getId().toString() : getId() + tag.toString(); }
}
