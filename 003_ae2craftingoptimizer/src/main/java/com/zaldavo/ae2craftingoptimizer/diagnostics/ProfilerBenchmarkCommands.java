/*
 * Command handlers that arm and list order captures in NativeVmBenchmark, start or cancel
 * comparisons, and print their reports to the command source. Every public handler runs through
 * guarded, which returns 0 when source.m_6761_(2) is false and turns a RuntimeException or
 * LinkageError into a failure message. Started comparisons are kept in REQUESTS by order, so
 * report and recent can show a pending or finished Future before falling back to
 * NativeVmBenchmark's stored results. Output goes through line, which bounds each message with
 * MAX_LINE.
 */
package com.zaldavo.ae2craftingoptimizer.diagnostics;

import com.jalbeno.addon.nativeengine.NativeVmBenchmark;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.IntSupplier;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;

public final class ProfilerBenchmarkCommands {
    private static final int MAX_REPORTS = 8;
    private static final int MAX_DIFFERENCES = 8;
    private static final int MAX_LINE = 768;
    /**
     * Insertion order makes the first key the oldest. start re-inserts an order to move it last
     * and evicts from the front beyond MAX_REPORTS.
     */
    private static final LinkedHashMap<Long, Future<NativeVmBenchmark.Result>> REQUESTS = new LinkedHashMap<>();

    private ProfilerBenchmarkCommands() {
    }

    public static void clear() {
        REQUESTS.clear();
    }

    /**
     * Returns 1 whether or not a capture was newly armed; only the message differs.
     */
    public static int capture(CommandSourceStack source) {
        return guarded(source, () -> {
            line(source, NativeVmBenchmark.armNextCapture()
                    ? "ACO: 次の注文の取込みを予約しました（比較は自動実行しません）"
                    : "ACO: 取込みは予約済みです");
            return 1;
        });
    }

    /**
     * Prints the armed flag, then two lines for each of the last MAX_REPORTS captures, and returns
     * how many captures were shown.
     */
    public static int captures(CommandSourceStack source) {
        return guarded(source, () -> {
            line(source, "ACO capture armed=" + NativeVmBenchmark.captureArmed());
            List<NativeVmBenchmark.CaptureSummary> values = NativeVmBenchmark.captures();
            for (int i = Math.max(0, values.size() - MAX_REPORTS); i < values.size(); i++) {
                NativeVmBenchmark.CaptureSummary value = values.get(i);
                line(source, "#" + value.order() + " " + text(value.output()) + " requested="
                        + quantity(value.requested()) + " supported=" + value.supported() + " reason="
                        + text(value.reason()));
                line(source, "fingerprint=" + text(value.fingerprint()) + " generation="
                        + text(value.generation()));
            }
            return Math.min(MAX_REPORTS, values.size());
        });
    }

    public static int cancel(CommandSourceStack source) {
        return guarded(source, () -> {
            boolean requested = NativeVmBenchmark.cancel();
            line(source, requested ? "ACO replay: cancellation requested" : "ACO replay: no active comparison");
            return requested ? 1 : 0;
        });
    }

    /**
     * If a Future for the same order is still running, it is left alone and 0 is returned.
     * Otherwise a new comparison replaces any finished entry and is reported at once.
     */
    public static int start(CommandSourceStack source, long order) {
        return guarded(source, () -> {
            Future<NativeVmBenchmark.Result> existing = REQUESTS.get(order);
            if (existing != null && !existing.isDone()) {
                line(source, "#" + order + " RUNNING");
                return 0;
            }
            Future<NativeVmBenchmark.Result> request = NativeVmBenchmark.benchmark(order);
            REQUESTS.remove(order);
            REQUESTS.put(order, request);
            while (REQUESTS.size() > MAX_REPORTS) REQUESTS.remove(REQUESTS.keySet().iterator().next());
            line(source, "#" + order + " 手動比較を受付（実クラフトなし）");
            return reportUnsafe(source, order);
        });
    }

    public static int report(CommandSourceStack source, long order) {
        return guarded(source, () -> reportUnsafe(source, order));
    }

    /**
     * Merges the last MAX_REPORTS benchmark results with the tracked requests. Tracked orders move
     * to the end, so they are kept when only the last MAX_REPORTS merged orders are reported, and
     * an order found in both appears once.
     */
    public static int recent(CommandSourceStack source) {
        return guarded(source, () -> {
            LinkedHashMap<Long, Boolean> orders = new LinkedHashMap<>();
            List<NativeVmBenchmark.Result> values = NativeVmBenchmark.recent();
            for (int i = Math.max(0, values.size() - MAX_REPORTS); i < values.size(); i++) {
                orders.put(values.get(i).order(), true);
            }
            REQUESTS.keySet().forEach(order -> {
                orders.remove(order);
                orders.put(order, true);
            });
            List<Long> ordered = new ArrayList<>(orders.keySet());
            for (int i = Math.max(0, ordered.size() - MAX_REPORTS); i < ordered.size(); i++) {
                reportUnsafe(source, ordered.get(i));
            }
            return Math.min(MAX_REPORTS, ordered.size());
        });
    }

    /**
     * Prefers the tracked Future, which get reads with zero timeout only after isDone, so the call
     * does not block. Untracked orders fall back to NativeVmBenchmark.report. Returns 1 for a
     * shown result or a running comparison, and 0 otherwise.
     */
    private static int reportUnsafe(CommandSourceStack source, long order) {
        Future<NativeVmBenchmark.Result> request = REQUESTS.get(order);
        NativeVmBenchmark.Result result;
        if (request != null) {
            if (!request.isDone()) {
                line(source, "#" + order + " RUNNING");
                return 1;
            }
            try {
                result = request.get(0, TimeUnit.NANOSECONDS);
            } catch (TimeoutException pending) {
                line(source, "#" + order + " RUNNING");
                return 1;
            } catch (InterruptedException interrupted) {
                // Restores the interrupt flag so code further up can still see it.
                Thread.currentThread().interrupt();
                line(source, "#" + order + " INTERRUPTED");
                return 0;
            } catch (CancellationException cancelled) {
                line(source, "#" + order + " CANCELLED");
                return 0;
            } catch (ExecutionException failed) {
                line(source, "#" + order + " FAILED: " + text(failed.getMessage()));
                return 0;
            }
        } else {
            result = NativeVmBenchmark.report(order).orElse(null);
        }
        if (result == null) {
            line(source, "#" + order + " UNAVAILABLE: 結果なし（未実行・失効を含む）");
            return 0;
        }
        resultLines(result).forEach(value -> line(source, value));
        return 1;
    }

    /**
     * Builds a header with status, parity and both timings, then a reason line, up to
     * MAX_DIFFERENCES difference lines and a count of any cut: 11 differences give 8 lines plus
     * "differences omitted=3".
     */
    static List<String> resultLines(NativeVmBenchmark.Result result) {
        List<String> values = new ArrayList<>();
        String parity = switch (result.status()) {
            case MATCH -> "一致";
            case DIFFERENT -> "不一致";
            default -> "不明";
        };
        values.add("#" + result.order() + " status=" + result.status() + " parity=" + parity + " VM="
                + ProfilerSnapshot.nanosText(result.vmNanos()) + " AE2="
                + ProfilerSnapshot.nanosText(result.ae2Nanos()));
        values.add("reason=" + text(result.reason())
                + " (detached subset; calculation only; no speedup claim)");
        int shown = Math.min(MAX_DIFFERENCES, result.differences().size());
        for (int i = 0; i < shown; i++) {
            NativeVmBenchmark.Difference difference = result.differences().get(i);
            values.add("difference " + text(difference.field()) + " " + text(difference.key())
                    + " VM=" + text(difference.vm()) + " AE2=" + text(difference.ae2()));
        }
        if (shown < result.differences().size()) {
            values.add("differences omitted=" + (result.differences().size() - shown));
        }
        return values.stream().map(value -> ProfilerSnapshot.boundedText(value, MAX_LINE)).toList();
    }

    /**
     * Catching LinkageError too means a NativeVmBenchmark that cannot be linked ends in the
     * failure message instead of escaping the command.
     */
    private static int guarded(CommandSourceStack source, IntSupplier action) {
        if (!source.m_6761_(2)) return 0;
        try {
            return action.getAsInt();
        } catch (RuntimeException | LinkageError invalid) {
            source.m_81352_(Component.m_237113_("ACO benchmark UNAVAILABLE: " + text(invalid.getMessage())));
            return 0;
        }
    }

    /**
     * Values over 8192 bits print only their bit length, not their digits.
     */
    private static String quantity(BigInteger value) {
        if (value == null) return "不明";
        if (value.bitLength() > 8192) return "BigInteger(" + value.bitLength() + " bits)";
        return ProfilerSnapshot.boundedText(value.toString(), 256);
    }

    private static String text(String value) {
        return ProfilerSnapshot.boundedText(value, 256);
    }

    private static void line(CommandSourceStack source, String text) {
        source.m_288197_(() -> Component.m_237113_(ProfilerSnapshot.boundedText(text, MAX_LINE)), false);
    }
}
