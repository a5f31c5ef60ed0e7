package com.zaldavo.ae2craftingoptimizer.config;

/** Settings read from Java system properties each time they are asked for, so they can change at runtime. */
public final class ACOConfig {
    private ACOConfig() {
    }

    public static boolean profilerEnabled() { return flag("aco.profilerEnabled", false); }

    public static boolean profilerDetailedEnabled() { return flag("aco.profilerDetailedEnabled", false); }

    public static boolean useAe2OverclockMethodHandles() { return flag("aco.useAe2OverclockMethodHandles", true); }

    public static boolean enableCountedProcessingTransfers() { return flag("aco.enableCountedProcessingTransfers", true); }

    private static boolean flag(String name, boolean fallback) {
        String value = System.getProperty(name);
        return value == null ? fallback : Boolean.parseBoolean(value.trim());
    }
}
