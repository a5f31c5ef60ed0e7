package com.jalbeno.addon.compiler;

import appeng.api.crafting.IPatternDetails;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.GenericStack;

import java.math.BigInteger;
import java.util.Collection;

/**
 * Exact views of patterns for the VM: detached patterns and inputs carry BigInteger scales and
 * multipliers, and a scope per planning thread counts the compiler's cache hits and misses.
 */
public final class PatternCompiler {
    private static final ThreadLocal<Counters> SCOPE = new ThreadLocal<>();

    private PatternCompiler() {}

    /** Closing never throws a checked exception, so scopes fit try-with-resources anywhere. */
    public interface Scope extends AutoCloseable { @Override void close(); }

    /**
     * A tool that wears through repeated crafts: uses() successful uses are left, and after(n),
     * for n from 1 to uses(), is the key left after n uses (null once the tool is gone).
     */
    public interface FiniteUse {
        BigInteger uses();
        AEKey after(BigInteger successful);
    }

    /** An input whose answers are fixed for one planning run. */
    public interface DetachedInput extends IPatternDetails.IInput {
        /** The key actually crafted for this input, which may be a fuzzy substitute. */
        AEKey craftedKey();
        /** The only key this input accepts, or null when it accepts several. */
        AEKey exactKey();
        boolean emittable();
        boolean isCandidatePrepared(AEKey candidate);

        default BigInteger exactMultiplier() { return BigInteger.valueOf(getMultiplier()); }
        /** Conservatively true unless the input is exact. */
        default boolean mayReturnItems() { return exactKey() == null; }
        default boolean mayConsumeOutput(AEKey key) {
            var exact = exactKey();
            return exact != null ? exact.equals(key) : isValid(key, null);
        }
        /** An empty array means nothing is returned; null means the returned keys are unbounded. */
        default AEKey[] returnFamilyUpperBound() { return exactKey() != null ? new AEKey[0] : null; }
        default void prepareCandidates(Collection<AEKey> keys) {}
        /** Null when the input does not wear a tool down. */
        default FiniteUse finiteUse(AEKey key) { return null; }
    }

    /** A pattern whose outputs are multiplied by an exact scale. */
    public interface DetachedPattern extends IPatternDetails {
        default BigInteger outputScale() { return BigInteger.ONE; }
        default int inputCount() { return getInputs().length; }
    }

    /** One planning request: craft amount of root. */
    public record Request(AEKey root, BigInteger amount) {}

    public record Statistics(long compileHits, long compileMisses, long fuzzyHits, long fuzzyMisses) {}

    private static final class Counters implements Scope {
        final Counters previous;
        final boolean detailed;
        long compileHits, compileMisses, fuzzyHits, fuzzyMisses;

        Counters(Counters previous, boolean detailed) {
            this.previous = previous;
            this.detailed = detailed;
        }

        @Override public void close() {
            if (previous == null) SCOPE.remove(); else SCOPE.set(previous);
        }
    }

    public static Scope openScope() { return openScope(false); }

    /** Opens a scope on this thread; with detailed on, cache hits and misses are counted. */
    public static Scope openScope(boolean detailed) {
        var scope = new Counters(SCOPE.get(), detailed);
        SCOPE.set(scope);
        return scope;
    }

    /** The counts of the scope open on this thread, or zeros without one. */
    public static Statistics statistics() {
        var scope = SCOPE.get();
        return scope == null ? new Statistics(0, 0, 0, 0)
                : new Statistics(scope.compileHits, scope.compileMisses, scope.fuzzyHits, scope.fuzzyMisses);
    }

    /** Counts one lookup of a compiled program in the open detailed scope. */
    public static void countCompile(boolean hit) {
        var scope = SCOPE.get();
        if (scope == null || !scope.detailed) return;
        if (hit) scope.compileHits++; else scope.compileMisses++;
    }

    /** Counts one lookup of a fuzzy candidate answer in the open detailed scope. */
    public static void countFuzzy(boolean hit) {
        var scope = SCOPE.get();
        if (scope == null || !scope.detailed) return;
        if (hit) scope.fuzzyHits++; else scope.fuzzyMisses++;
    }

    public static Request compileRequest(AEKey root, BigInteger requested) { return new Request(root, requested); }

    /** The output's amount times the pattern's output scale. */
    public static BigInteger outputAmount(IPatternDetails pattern, GenericStack output) {
        var amount = BigInteger.valueOf(output.amount());
        return pattern instanceof DetachedPattern detached ? amount.multiply(detached.outputScale()) : amount;
    }

    /** The exact multiplier of a detached input, else its long multiplier. */
    public static BigInteger inputMultiplier(IPatternDetails.IInput slot) {
        return slot instanceof DetachedInput detached ? detached.exactMultiplier() : BigInteger.valueOf(slot.getMultiplier());
    }
}
