// Stand-in for Forge's net.minecraftforge.common.util.LazyOptional: a capability that may be absent.
package net.minecraftforge.common.util;

import java.util.function.Supplier;

public final class LazyOptional<T> {
    private static final LazyOptional<?> EMPTY = new LazyOptional<>(null);
    private final Supplier<T> supplier;

    private LazyOptional(Supplier<T> supplier) { this.supplier = supplier; }

    public static <T> LazyOptional<T> of(Supplier<T> supplier) { return new LazyOptional<>(supplier); }

    @SuppressWarnings("unchecked") public static <T> LazyOptional<T> empty() { return (LazyOptional<T>) EMPTY; }

    public boolean isPresent() { return supplier != null; }

    /**
     * Asks the supplier on each call; Forge resolves once and keeps the value.
     */
    public T orElse(T other) { return supplier == null ? other : supplier.get(); }
}
