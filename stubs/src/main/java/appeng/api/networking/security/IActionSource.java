// Stand-in for AE2's appeng.api.networking.security.IActionSource: who performs an action.
package appeng.api.networking.security;

import java.util.Optional;

public interface IActionSource {
    Optional<IActionHost> machine();

    static IActionSource ofMachine(IActionHost host) {
        var machine = Optional.of(host);
        return () -> machine;
    }
}
