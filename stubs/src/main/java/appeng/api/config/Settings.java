// Stand-in for AE2's appeng.api.config.Settings: the known settings.
package appeng.api.config;

public final class Settings {
    public static final Setting<LockCraftingMode> LOCK_CRAFTING_MODE = new Setting<>("lock_crafting_mode");

    private Settings() {
    }
}
