/*
 * Caches, per machine class, a set of machine owners, but only for classes whose equals and
 * hashCode both come from Object. cached() returns null for other classes, and on a miss it marks
 * the class pending. A later remember() stores the built set only if the class is still pending,
 * the set is an ImmutableSet and every element has exactly that runtime class. invalidate() drops
 * stored sets and pending marks but keeps the identity verdicts.
 */
package com.zaldavo.ae2craftingoptimizer.optimization;

import com.google.common.collect.ImmutableSet;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

public final class GridMachineLookup {
    private final Map<Class<?>, Set<?>> owners = new IdentityHashMap<>();
    private final Map<Class<?>, Boolean> identityTypes = new IdentityHashMap<>();
    private final Set<Class<?>> pending = Collections.newSetFromMap(new IdentityHashMap<>());

    public Set<?> cached(Class<?> machineClass) {
        // The identity verdict is computed once per class and kept across invalidate().
        if (!identityTypes.computeIfAbsent(machineClass, GridMachineLookup::usesIdentity)) return null;
        Set<?> cached = owners.get(machineClass);
        if (cached == null) pending.add(machineClass);
        return cached;
    }

    public void remember(Class<?> machineClass, Set<?> builtSet) {
        // A set arriving without a prior cache miss, or after invalidate(), is ignored.
        if (!pending.remove(machineClass) || !(builtSet instanceof ImmutableSet<?>)) return;
        // Only cache the set if every owner in it has exactly the requested runtime class.
        for (Object owner : builtSet) {
            if (owner.getClass() != machineClass) return;
        }
        owners.put(machineClass, builtSet);
    }

    public void invalidate() {
        owners.clear();
        pending.clear();
    }

    private static boolean usesIdentity(Class<?> machineClass) {
        try {
            // getMethod finds public methods including inherited ones, so an override anywhere in
            // the hierarchy makes this false.
            return machineClass.getMethod("equals", Object.class).getDeclaringClass() == Object.class
                    && machineClass.getMethod("hashCode").getDeclaringClass() == Object.class;
        } catch (NoSuchMethodException ignored) {
            return false;
        }
    }
}
