// Stand-in for AE2's appeng.api.stacks.AEKey: a value-compared key for an item or fluid variant.
package appeng.api.stacks;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import org.jetbrains.annotations.Nullable;

public abstract class AEKey {
    /** The variant-independent part of the key: the item or fluid itself. */
    public abstract Object getPrimaryKey();
    public abstract ResourceLocation getId();
    public abstract AEKeyType getType();
    protected abstract CompoundTag toTag();

    /** Writes the key with its type so fromTagGeneric can read it back. */
    public final CompoundTag toTagGeneric() {
        var tag = toTag();
        tag.putString("#c", getType().toString());
        return tag;
    }

    public static @Nullable AEKey fromTagGeneric(CompoundTag tag) {
        return switch (tag.getString("#c")) {
            case "items" -> AEItemKey.fromTag(tag);
            case "fluids" -> AEFluidKey.fromTag(tag);
            default -> null;
        };
    }

    @Override public abstract boolean equals(Object other);
    @Override public abstract int hashCode();
    @Override public String toString() { return getId().toString(); }
}
