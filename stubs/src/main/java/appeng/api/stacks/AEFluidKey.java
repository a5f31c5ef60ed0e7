// Stand-in for AE2's appeng.api.stacks.AEFluidKey: a fluid named by its id.
package appeng.api.stacks;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;

public final class AEFluidKey extends AEKey {
    /** One id object per fluid, as the registry has one Fluid object: the primary key then compares by reference. */
    private static final Map<ResourceLocation, ResourceLocation> FLUIDS = new ConcurrentHashMap<>();

    private final ResourceLocation fluid;

    private AEFluidKey(ResourceLocation fluid) { this.fluid = FLUIDS.computeIfAbsent(fluid, id -> id); }

    public static AEFluidKey of(ResourceLocation fluid) { return new AEFluidKey(fluid); }

    @Override public Object getPrimaryKey() { return fluid; }
    @Override public ResourceLocation getId() { return fluid; }
    @Override public AEKeyType getType() { return AEKeyType.fluids(); }

    @Override protected CompoundTag toTag() {
        var tag = new CompoundTag();
        tag.putString("id", fluid.toString());
        return tag;
    }

    static AEFluidKey fromTag(CompoundTag tag) { return new AEFluidKey(new ResourceLocation(tag.getString("id"))); }

    @Override public boolean equals(Object other) { return other instanceof AEFluidKey key && key.fluid.equals(fluid); }
    @Override public int hashCode() { return fluid.hashCode(); }
}
