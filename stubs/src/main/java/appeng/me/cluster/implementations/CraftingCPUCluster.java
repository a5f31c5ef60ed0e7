// Stand-in for AE2's appeng.me.cluster.implementations.CraftingCPUCluster: a crafting CPU multiblock, saved when dirty.
package appeng.me.cluster.implementations;

public class CraftingCPUCluster {
    private boolean dirty;

    public void markDirty() { dirty = true; }

    public boolean isDirty() { return dirty; }
}
