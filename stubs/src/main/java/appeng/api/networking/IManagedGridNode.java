// Stand-in for AE2's appeng.api.networking.IManagedGridNode: a machine's own grid node.
package appeng.api.networking;

public interface IManagedGridNode {
    boolean isActive();
}
