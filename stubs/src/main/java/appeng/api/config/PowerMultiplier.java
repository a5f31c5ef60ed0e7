// Stand-in for AE2's appeng.api.config.PowerMultiplier: how a power cost is scaled (as given, or by the server's config).
package appeng.api.config;

public enum PowerMultiplier {
    ONE, CONFIG
}
