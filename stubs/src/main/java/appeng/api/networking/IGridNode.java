// Stand-in for AE2's appeng.api.networking.IGridNode: one node of an ME network.
package appeng.api.networking;

public interface IGridNode {
    IGrid getGrid();

    /** Whether the node is powered and connected. */
    boolean isActive();
}
