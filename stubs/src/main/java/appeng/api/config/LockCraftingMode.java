// Stand-in for AE2's appeng.api.config.LockCraftingMode: why a pattern provider is locked.
package appeng.api.config;

public enum LockCraftingMode {
    NONE, LOCK_UNTIL_PULSE, LOCK_WHILE_HIGH, LOCK_WHILE_LOW, LOCK_UNTIL_RESULT
}
