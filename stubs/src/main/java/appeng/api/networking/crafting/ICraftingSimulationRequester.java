// Stand-in for AE2's appeng.api.networking.crafting.ICraftingSimulationRequester: who asks for a crafting plan.
package appeng.api.networking.crafting;

import appeng.api.networking.IGridNode;
import appeng.api.networking.security.IActionHost;
import appeng.api.networking.security.IActionSource;
import org.jetbrains.annotations.Nullable;

public interface ICraftingSimulationRequester {
    @Nullable IActionSource getActionSource();

    /** The node of the machine behind the action source, if any. */
    default @Nullable IGridNode getGridNode() {
        var source = getActionSource();
        return source == null ? null : source.machine().map(IActionHost::getActionableNode).orElse(null);
    }
}
