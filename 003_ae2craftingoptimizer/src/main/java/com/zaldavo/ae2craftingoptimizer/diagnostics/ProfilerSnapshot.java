/*
 * Carries a bounded history of profiler samples plus on/off and availability flags, and moves it
 * to and from UTF-8 JSON within a fixed byte cap. Every Sample cleans its text and maps when it is
 * built, and the snapshot constructor caps the history length, so snapshots built locally and
 * those rebuilt by decodeJson keep the same limits. encodeJson drops samples from the front of the
 * list until the serialized form fits, and then flags the result as truncated. decodeJson goes the
 * other way with strict checks that reject, rather than trim, any field that is missing, of the
 * wrong type or over its cap. The static text helpers render missing or negative values as
 * UNKNOWN.
 */
package com.zaldavo.ae2craftingoptimizer.diagnostics;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public record ProfilerSnapshot(boolean enabled, boolean detailed, boolean available, boolean truncated,
        List<Sample> profiles) {
    /**
     * Caps shared by the constructors, the encoder and the decoder: history length, encoded bytes,
     * per-field text length (requested gets the larger cap), map entries and map key length.
     */
    public static final int MAX_HISTORY = 64;
    public static final int MAX_JSON_BYTES = 128 * 1024;
    public static final int MAX_TEXT = 512;
    public static final int MAX_REQUESTED_TEXT = 2048;
    public static final int MAX_MAP_ENTRIES = 128;
    public static final int MAX_KEY_TEXT = 160;
    private static final Gson JSON = new Gson();
    /**
     * Placeholder used wherever a value is null, empty, negative or absent, and the default for
     * eligibility and fallback.
     */
    public static final String UNKNOWN = "不明";

    /**
     * List.copyOf makes the stored list unmodifiable and rejects a null list or null elements; the
     * size check runs on that copy. detailed is forced to false whenever enabled is false, so that
     * combination never survives construction.
     */
    public ProfilerSnapshot {
        profiles = List.copyOf(profiles);
        if (profiles.size() > MAX_HISTORY) {
            throw new IllegalArgumentException("Too many profiler samples");
        }
        detailed = detailed && enabled;
    }

    public String statusText() {
        return "enabled=" + enabled + " detailed=" + detailed + " available=" + available
                + " samples=" + profiles.size() + (truncated ? " truncated=true" : "");
    }

    /**
     * Serializes a copy of this snapshot; while the UTF-8 bytes exceed MAX_JSON_BYTES it removes
     * the first remaining sample and retries with truncated set. Example: if the full list encodes
     * to 140 KiB and dropping two samples gives 120 KiB, three encodings run and the returned JSON
     * carries truncated=true even though this snapshot's flag was false. A flag that is already
     * true is kept.
     */
    public byte[] encodeJson() {
        List<Sample> remaining = new ArrayList<>(profiles);
        boolean cutByClient = truncated;
        while (true) {
            String text = JSON.toJson(new ProfilerSnapshot(
                    enabled,
                    detailed,
                    available,
                    cutByClient,
                    remaining));
            byte[] encoded = text.getBytes(StandardCharsets.UTF_8);
            if (encoded.length <= MAX_JSON_BYTES) {
                return encoded;
            }
            remaining.remove(0);
            cutByClient = true;
        }
    }

    /**
     * Checks the byte cap before parsing, then requires a profiles array of at most MAX_HISTORY
     * entries and all four boolean flags. Each sample's text must already fit its cap. eligibility
     * and fallback may be absent and then default to UNKNOWN; every other field is required. The
     * rebuilt samples still pass through Sample's constructor, so control characters are replaced
     * after decoding too.
     */
    public static ProfilerSnapshot decodeJson(byte[] encoded) {
        if (encoded.length > MAX_JSON_BYTES) {
            throw new IllegalArgumentException("Profiler JSON exceeds packet cap");
        }
        JsonObject root = JsonParser.parseString(new String(encoded, StandardCharsets.UTF_8)).getAsJsonObject();
        JsonArray array = root.getAsJsonArray("profiles");
        if (array == null || array.size() > MAX_HISTORY) {
            throw new IllegalArgumentException("Invalid profiler history");
        }
        List<Sample> samples = new ArrayList<>();
        for (JsonElement element : array) {
            JsonObject object = element.getAsJsonObject();
            samples.add(new Sample(
                    readLong(object.get("order")),
                    readText(object, "output", MAX_TEXT),
                    readText(object, "requested", MAX_REQUESTED_TEXT),
                    readText(object, "outcome", MAX_TEXT),
                    readText(object, "reason", MAX_TEXT),
                    readText(object, "route", MAX_TEXT),
                    readMap(object.getAsJsonObject("nanos")),
                    readMap(object.getAsJsonObject("counters")),
                    object.has("eligibility") ? readText(object, "eligibility", MAX_TEXT) : UNKNOWN,
                    object.has("fallback") ? readText(object, "fallback", MAX_TEXT) : UNKNOWN));
        }
        return new ProfilerSnapshot(readBoolean(root, "enabled"),
                readBoolean(root, "detailed"),
                readBoolean(root, "available"),
                readBoolean(root, "truncated"),
                samples);
    }

    /**
     * Accepts only a JSON boolean; the string "true" or a number is rejected.
     */
    private static boolean readBoolean(JsonObject object, String name) {
        JsonElement value = object.get(name);
        if (value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isBoolean()) {
            throw new IllegalArgumentException("Invalid profiler flag");
        }
        return value.getAsBoolean();
    }

    /**
     * longValueExact rejects fractions and values outside the long range, so 1.5 or
     * 9223372036854775808 throw ArithmeticException instead of being rounded or wrapped.
     */
    private static long readLong(JsonElement value) {
        if (value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isNumber()) {
            throw new IllegalArgumentException("Invalid profiler measurement");
        }
        return value.getAsBigDecimal().longValueExact();
    }

    /**
     * Rejects text that is too long instead of cutting it, unlike boundedText. An empty string
     * passes here and becomes UNKNOWN in the Sample constructor.
     */
    private static String readText(JsonObject object, String name, int maximum) {
        JsonElement value = object.get(name);
        if (value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isString()) {
            throw new IllegalArgumentException("Invalid profiler text");
        }
        String text = value.getAsString();
        if (text.length() > maximum) {
            throw new IllegalArgumentException("Profiler text exceeds cap");
        }
        return text;
    }

    /**
     * The map object must be present. Entry count and each key length are checked before the value
     * is read, and every value must be a whole number that fits in a long.
     */
    private static Map<String, Long> readMap(JsonObject object) {
        if (object == null || object.size() > MAX_MAP_ENTRIES) {
            throw new IllegalArgumentException("Invalid profiler map");
        }
        Map<String, Long> values = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
            if (entry.getKey().length() > MAX_KEY_TEXT) {
                throw new IllegalArgumentException("Profiler key exceeds cap");
            }
            values.put(entry.getKey(), readLong(entry.getValue()));
        }
        return values;
    }

    /**
     * One profiled request: its order number, text fields, a timing map in nanoseconds and a
     * counter map, each cleaned and bounded when built.
     */
    public record Sample(long order, String output, String requested, String outcome, String reason,
            String route, Map<String, Long> nanos, Map<String, Long> counters,
            String eligibility, String fallback) {
        /**
         * Form for callers without eligibility or fallback data; both become UNKNOWN.
         */
        public Sample(long order, String output, String requested, String outcome, String reason,
                String route, Map<String, Long> nanos, Map<String, Long> counters) {
            this(order, output, requested, outcome, reason, route, nanos, counters, UNKNOWN, UNKNOWN);
        }

        /**
         * Each text field is cut to its cap and cleaned by boundedText. Both maps become sorted,
         * capped, unmodifiable copies, so null text ends as UNKNOWN and a null map ends as an
         * empty map.
         */
        public Sample {
            output = boundedText(output, MAX_TEXT);
            requested = boundedText(requested, MAX_REQUESTED_TEXT);
            outcome = boundedText(outcome, MAX_TEXT);
            reason = boundedText(reason, MAX_TEXT);
            route = boundedText(route, MAX_TEXT);
            nanos = boundedMap(nanos);
            counters = boundedMap(counters);
            eligibility = boundedText(eligibility, MAX_TEXT);
            fallback = boundedText(fallback, MAX_TEXT);
        }

        /**
         * order goes through countText, so a negative order prints as UNKNOWN.
         */
        public String summary() {
            return "#" + countText(order) + " " + output + " x" + requested
                    + " outcome=" + outcome
                    + " reason=" + reason
                    + " route=" + route
                    + " eligibility=" + eligibility
                    + " fallback=" + fallback;
        }

        /**
         * Checks six fixed timing names in order and keeps the strictly largest non-negative
         * value, so the -1 that boundedMap stores is skipped. On a tie the earlier name wins:
         * prepare=5 and vm=5 yield prepare. Returns null when none is present.
         */
        public Map.Entry<String, Long> largestMeasuredInterval() {
            Map.Entry<String, Long> largest = null;
            for (String name : List.of(
                    "initializationQueue",
                    "workerQueue",
                    "stock",
                    "prepare",
                    "vm",
                    "finalize")) {
                Long value = nanos.get(name);
                if (value != null && value >= 0
                        && (largest == null || value > largest.getValue())) {
                    largest = Map.entry(name, value);
                }
            }
            return largest;
        }

        /**
         * Reads the counters cacheName + "Hits" and cacheName + "Misses". If either is absent or
         * negative, or both are zero, it returns UNKNOWN rather than divide by zero. Example: hits
         * 3 and misses 1 give "75.0% (3 / (3 + 1))".
         */
        public String cacheEfficiency(String cacheName) {
            Long hits = counters.get(cacheName + "Hits");
            Long misses = counters.get(cacheName + "Misses");
            if (hits == null || misses == null || hits < 0 || misses < 0
                    || (hits == 0L && misses == 0L)) {
                return UNKNOWN;
            }
            double percent = 100.0D * hits.doubleValue()
                    / (hits.doubleValue() + misses.doubleValue());
            return String.format(Locale.ROOT, "%.1f%% (%d / (%d + %d))",
                    percent, hits, hits, misses);
        }

        public String nanosText() {
            return mapText(nanos, true);
        }

        public String countersText() {
            return mapText(counters, false);
        }

        /**
         * Entries follow the map's iteration order, which is the sorted order set by boundedMap;
         * negative values print as UNKNOWN.
         */
        private static String mapText(Map<String, Long> values, boolean nanoseconds) {
            if (values.isEmpty()) {
                return UNKNOWN;
            }
            List<String> rendered = new ArrayList<>();
            values.forEach((key, value) -> rendered.add(key + "="
                    + (nanoseconds ? ProfilerSnapshot.nanosText(value) : countText(value))));
            return String.join(", ", rendered);
        }
    }

    /**
     * Returns UNKNOWN for null or empty input. Otherwise it keeps at most maximum chars, stepping
     * back one when the cut would leave a lone high surrogate: with maximum 4 and a surrogate pair
     * starting at the fourth char, three chars remain. Control characters and the section sign,
     * which Minecraft text treats as a formatting prefix, each become a space, so the length never
     * grows.
     */
    public static String boundedText(String value, int maximum) {
        if (value == null || value.isEmpty()) {
            return UNKNOWN;
        }
        int length = Math.min(maximum, value.length());
        if (length < value.length() && Character.isHighSurrogate(value.charAt(length - 1))) {
            length--;
        }
        StringBuilder safe = new StringBuilder(length);
        for (int index = 0; index < length; index++) {
            char character = value.charAt(index);
            safe.append(Character.isISOControl(character) || character == '§'
                    ? ' '
                    : character);
        }
        return safe.toString();
    }

    /**
     * Keys starting with patternType: or remainder: sort after all others, and each group is in
     * natural order. Keys pass through boundedText, so two keys that match after cutting or
     * cleaning collapse into one, and the later value wins. Null or negative values become -1.
     * Once there are more than MAX_MAP_ENTRIES keys, the last sorted key is dropped, so prefixed
     * keys go before plain ones.
     */
    private static Map<String, Long> boundedMap(Map<String, Long> input) {
        TreeMap<String, Long> safe = new TreeMap<>(Comparator
                .comparing((String key) -> key.startsWith("patternType:")
                        || key.startsWith("remainder:"))
                .thenComparing(Comparator.naturalOrder()));
        if (input != null) {
            for (Map.Entry<String, Long> entry : input.entrySet()) {
                Long value = entry.getValue();
                safe.put(boundedText(entry.getKey(), MAX_KEY_TEXT),
                        value == null || value < 0 ? -1L : value);
                if (safe.size() > MAX_MAP_ENTRIES) {
                    safe.pollLastEntry();
                }
            }
        }
        // The result keeps the sorted order and cannot be modified.
        return Collections.unmodifiableMap(new LinkedHashMap<>(safe));
    }

    /**
     * Null and negative values, including the -1 stored by boundedMap, print as UNKNOWN.
     */
    public static String countText(Long value) {
        return value == null || value < 0 ? UNKNOWN : value.toString();
    }

    /**
     * Converts nanoseconds to milliseconds with three decimals in the root locale; 1_500_000 gives
     * "1.500 ms".
     */
    public static String nanosText(Long value) {
        return value == null || value < 0
                ? UNKNOWN
                : String.format(Locale.ROOT, "%.3f ms", value / 1_000_000.0D);
    }
}
