package com.jalbeno.addon.vm;

import appeng.api.stacks.AEKey;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Routes one run compiled into aggregated blocks, by pattern id: the keys whose producers the
 * route depends on. A later run given these routes resolves the keys and compiles the block
 * without walking the chain again.
 */
public final class VmRouteCache {
    final Map<String, List<AEKey>> routes = new LinkedHashMap<>();

    public int size() { return routes.size(); }
}
