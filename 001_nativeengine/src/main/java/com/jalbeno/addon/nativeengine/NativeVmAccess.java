/*
 * Coordinates world reads made by a calculation thread with the thread that built this object,
 * which is treated as the server thread. A worker calling read off the server thread blocks on the
 * monitor until simulateFor grants it a timed window. simulateFor then blocks the server until the
 * worker releases the window, either through checkpoint once the deadline has passed, through
 * releaseForArithmetic, or through finish. Reads on the server thread, or nested inside another
 * read, run directly. Wait time, exclusive time, window count and per-kind read counts are
 * accumulated for metrics.
 */
package com.jalbeno.addon.nativeengine;

import java.util.StringJoiner;
import java.util.concurrent.CancellationException;
import java.util.function.BooleanSupplier;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

final class NativeVmAccess implements NativeVmTiming.AccessObservation {

    enum ReadKind { GRID, PRODUCER, EMITTER, PATTERN, INPUT_METADATA, FUZZY,
        INPUT_VALIDITY,
        INPUT_REMAINDER, OTHER }

    private final Object monitor = new Object();
    /**
     * Captured at construction, so the object must be created on the server thread; reads from
     * that thread never wait.
     */
    private final Thread serverThread = Thread.currentThread();
    private final LongSupplier clock;
    private final BooleanSupplier cancelled;

    /**
     * Volatile because checkpoint and readWindowExpired read these fields outside the monitor.
     */
    private volatile boolean granted;
    private volatile long deadline;
    private boolean waiting;
    private boolean finished;
    /**
     * Nesting depth of read callbacks; a window is released only at depth zero, so a running
     * callback never loses access partway through.
     */
    private int depth;
    private long waitNanos;
    private long exclusiveNanos;
    private long intervalStart;
    private long intervals;
    private long reads;
    private final long[] readKinds = new long[ReadKind.values().length];

    NativeVmAccess() {
        this(System::nanoTime);
    }

    NativeVmAccess(LongSupplier clock) {
        this(clock, () -> false);
    }

    NativeVmAccess(LongSupplier clock, BooleanSupplier cancelled) {
        this.clock = clock;
        this.cancelled = cancelled;
    }

    void checkpoint() {
        if (Thread.currentThread().isInterrupted() || cancelled.getAsBoolean()) {
            throw new CancellationException("VM calculation cancelled");
        }
        // Hand access back to the server thread once the granted window has run out.
        if (depth == 0 && granted && clock.getAsLong() - deadline >= 0L) {
            synchronized (monitor) {
                release();
            }
        }
    }

    boolean readWindowExpired() {
        return granted && clock.getAsLong() - deadline >= 0L;
    }

    void releaseForArithmetic() {
        if (depth != 0) {
            throw new IllegalStateException(
                    "Cannot release an active world callback");
        }
        synchronized (monitor) {
            release();
        }
    }

    <T> T read(Supplier<T> callback) {
        return read(ReadKind.OTHER, callback);
    }

    <T> T read(ReadKind kind, Supplier<T> callback) {
        checkpoint();
        if (Thread.currentThread() == serverThread) return callback.get();
        // A nested read already runs inside a granted window.
        if (depth > 0) return callback.get();

        // Off the server thread: block until the server grants an access window.
        synchronized (monitor) {
            if (finished) throw new CancellationException("VM calculation finished");
            if (!granted) {
                long started = clock.getAsLong();
                waiting = true;
                try {
                    while (!granted && !finished) monitor.wait();
                    if (finished) throw new CancellationException(
                            "VM calculation finished");
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new CancellationException("VM calculation cancelled");
                } finally {
                    waiting = false;
                    // Runs in finally, so wait time is counted even when the wait ends in
                    // cancellation.
                    waitNanos += clock.getAsLong() - started;
                }
            }
        }
        depth++;
        reads++;
        readKinds[kind.ordinal()]++;
        try {
            return callback.get();
        } finally {
            depth--;
            // Releases the window if the outermost read ended past the deadline.
            checkpoint();
        }
    }

    /**
     * Called on the server thread: grants a waiting worker exclusive world access
     * for up to the given number of microseconds and blocks until it is released.
     * Returns false once the calculation has finished.
     */
    boolean simulateFor(int micros) {
        synchronized (monitor) {
            if (finished) return false;
            // With no worker waiting there is nothing to grant; true reports that the calculation
            // is still running.
            if (!waiting) return true;
            intervalStart = clock.getAsLong();
            // Negative micros clamp to zero, which makes the window expire at once; 250 micros
            // gives a deadline 250,000 ns after intervalStart.
            deadline = intervalStart + Math.max(0L, micros) * 1_000L;
            granted = true;
            intervals++;
            monitor.notifyAll();
            while (granted && !finished) {
                try {
                    monitor.wait();
                } catch (InterruptedException ignored) {
                }
            }
            return !finished;
        }
    }

    void finish() {
        synchronized (monitor) {
            // Wakes both a waiting worker, which then throws, and a blocked simulateFor, which
            // then returns false.
            finished = true;
            release();
            monitor.notifyAll();
        }
    }

    private void release() {
        if (granted) {
            // Adds time only while a window is granted, so calling release twice counts the
            // interval once.
            exclusiveNanos += clock.getAsLong() - intervalStart;
            granted = false;
            monitor.notifyAll();
        }
    }

    @Override
    public Metrics metrics() {
        synchronized (monitor) {
            return new Metrics(waitNanos,
                    exclusiveNanos + (granted ? clock.getAsLong() - intervalStart : 0L),
                    intervals, reads);
        }
    }

    @Override
    public String readKindSummary() {
        // Yields, for example, {GRID:3,OTHER:1}: only nonzero kinds appear, in enum order, and
        // with no reads the result is {}.
        StringJoiner result = new StringJoiner(",", "{", "}");
        for (ReadKind kind : ReadKind.values()) {
            long count = readKinds[kind.ordinal()];
            if (count != 0L) result.add(kind.name() + ":" + count);
        }
        return result.toString();
    }

    record Metrics(long waitNanos, long exclusiveNanos, long intervals,
            long reads) implements NativeVmTiming.ReadMetrics {
    }
}
