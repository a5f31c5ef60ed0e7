// Stand-in for AE2's appeng.me.GridNode: a node on a grid, active unless switched off.
package appeng.me;

import appeng.api.networking.IGrid;
import appeng.api.networking.IGridNode;

public class GridNode implements IGridNode {
    private final IGrid grid;
    private volatile boolean active = true;

    public GridNode(IGrid grid) { this.grid = grid; }

    @Override public IGrid getGrid() { return grid; }
    @Override public boolean isActive() { return active; }
    public void setActive(boolean active) { this.active = active; }
}
