// Stand-in for AE2's appeng.api.config.Setting: a named machine setting.
package appeng.api.config;

public final class Setting<T extends Enum<T>> {
    private final String name;

    public Setting(String name) { this.name = name; }

    public String getName() { return name; }
}
