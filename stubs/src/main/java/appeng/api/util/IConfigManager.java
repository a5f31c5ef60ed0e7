// Stand-in for AE2's appeng.api.util.IConfigManager: a machine's settings.
package appeng.api.util;

import appeng.api.config.Setting;

public interface IConfigManager {
    <T extends Enum<T>> T getSetting(Setting<T> setting);
}
