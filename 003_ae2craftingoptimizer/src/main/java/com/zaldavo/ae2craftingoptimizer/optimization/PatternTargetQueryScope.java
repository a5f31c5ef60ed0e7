/*
 * Tracks, per thread, which AEKeyTypes a pattern push actually needs, taken from required counters
 * with positive amounts and from ongoing keys. open() makes the new scope active and remembers the
 * scope it replaced, so scopes nest and must close in reverse order. bind() attaches the first
 * owner, and needs() lets that owner skip external-storage strategies whose key types are not
 * required. With no scope, another owner or no recorded types, needs() answers true, so nothing is
 * skipped.
 */
package com.zaldavo.ae2craftingoptimizer.optimization;

import appeng.api.behaviors.ExternalStorageStrategy;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.AEKeyType;
import appeng.api.stacks.KeyCounter;

import it.unimi.dsi.fastutil.objects.Object2LongMap;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

public final class PatternTargetQueryScope implements AutoCloseable {
    private static final ThreadLocal<PatternTargetQueryScope> ACTIVE = new ThreadLocal<>();

    /**
     * Captured before the constructor sets this scope active, so close() can restore the outer
     * scope.
     */
    private final PatternTargetQueryScope previous = ACTIVE.get();
    /**
     * The first two types live in fields, so the set is only allocated once a third distinct type
     * appears.
     */
    private AEKeyType firstType;
    private AEKeyType secondType;
    private Set<AEKeyType> additionalTypes;
    private Object owner;

    private PatternTargetQueryScope(KeyCounter[] required, Set<AEKey> ongoing) {
        for (KeyCounter counter : required) {
            for (Object2LongMap.Entry<AEKey> entry : counter) {
                // Zero or negative amounts do not make a type required.
                if (entry.getLongValue() > 0) addRequired(entry.getKey().getType());
            }
        }
        for (AEKey key : ongoing) addRequired(key.getType());
        ACTIVE.set(this);
    }

    private void addRequired(AEKeyType type) {
        // Types are compared by identity, so a repeated type is stored once.
        if (type == null || type == firstType || type == secondType) return;
        if (firstType == null) firstType = type;
        else if (secondType == null) secondType = type;
        else {
            if (additionalTypes == null) additionalTypes = Collections.newSetFromMap(new IdentityHashMap<>(4));
            additionalTypes.add(type);
        }
    }

    private boolean isRequired(AEKeyType type) {
        return type != null
                && (type == firstType
                || type == secondType
                || additionalTypes != null && additionalTypes.contains(type));
    }

    public static PatternTargetQueryScope open(KeyCounter[] required, Set<AEKey> ongoing) {
        return new PatternTargetQueryScope(required, ongoing);
    }

    public static void bind(Object owner) {
        PatternTargetQueryScope scope = ACTIVE.get();
        // Only the first bind in a scope sticks; later owners do not replace it.
        if (scope != null && scope.owner == null) scope.owner = owner;
    }

    public static boolean needs(Object owner, Map<AEKeyType, ExternalStorageStrategy> strategies,
                                ExternalStorageStrategy candidate) {
        PatternTargetQueryScope scope = ACTIVE.get();
        // For example, with required types {items} and a strategy map {items→A, fluids→B},
        // candidate B returns false and A returns true.
        if (scope == null || scope.owner != owner || scope.firstType == null) return true;
        for (Map.Entry<AEKeyType, ExternalStorageStrategy> entry : strategies.entrySet()) {
            // One candidate may serve several key types; it is needed if any of them is required.
            if (entry.getValue() == candidate && scope.isRequired(entry.getKey())) return true;
        }
        return false;
    }

    @Override
    public void close() {
        // Closing out of order throws, leaving the active scope unchanged.
        if (ACTIVE.get() != this) throw new IllegalStateException("Unbalanced pattern target query scope");
        if (previous == null) ACTIVE.remove();
        else ACTIVE.set(previous);
    }
}
