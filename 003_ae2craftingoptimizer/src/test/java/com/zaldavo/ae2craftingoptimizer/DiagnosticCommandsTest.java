/*
 * Drives the /aco commands end to end through a TestWorld. The first test arms plan capture and
 * plans 7 plates through a two-step processing chain. It then replays the captured order as a
 * manual comparison and polls its report until the report leaves RUNNING. The second test enables
 * the profiler through a system property, which ProfilerBridge.configure() picks up. It then
 * checks that the recent listing ends with the calculation just made, and it resets the property
 * and the bridge afterwards.
 */
package com.zaldavo.ae2craftingoptimizer;

import static com.zaldavo.ae2craftingoptimizer.TestWorld.stack;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zaldavo.ae2craftingoptimizer.diagnostics.ProfilerBridge;

import java.util.List;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

class DiagnosticCommandsTest {
    @Test
    void aCapturedPlanReplaysToAMatch() throws Exception {
        try (var world = new TestWorld()) {
            var ore = world.item("ore");
            var plate = world.item("plate");
            // Two patterns: 1 ore makes 1 ingot, and 2 ingots make 1 plate. So 7 plates need 14
            // ingots and 14 ore, well within the 50 ore stocked below.
            world.processing(List.of(stack(ore, 1)), stack(world.item("ingot"), 1));
            world.processing(List.of(stack(world.item("ingot"), 2)), stack(plate, 1));
            world.grid.addStock(ore, 50);

            assertEquals(1, world.run("/aco benchmark capture").size());
            world.run("/aco runtime plan 0 64 0 " + world.namespace + ":plate 7");
            assertTrue(world.finished().get(1).startsWith("status=COMPLETE"));
            var captures = world.run("/aco benchmark captures");
            // Once a plan has been captured the listing reports armed=false, so arming covers one
            // plan.
            assertEquals("ACO capture armed=false", captures.get(0));
            // The first capture entry must name the plate request of 7. Its leading number is the
            // order id used by the replay commands.
            var matcher = Pattern.compile("#(\\d+) " + world.namespace + ":plate requested=7 supported=true .*").matcher(captures.get(1));
            assertTrue(matcher.matches(), captures.toString());
            long order = Long.parseLong(matcher.group(1));

            assertEquals("#" + order + " 手動比較を受付（実クラフトなし）", world.run("/aco benchmark start " + order).get(0));
            List<String> report;
            // Polls every 20 ms for at most 10 s. If the deadline passes while still RUNNING, the
            // status assertion below fails and prints the report.
            long deadline = System.currentTimeMillis() + 10_000;
            do {
                Thread.sleep(20);
                report = world.run("/aco benchmark report " + order);
            } while (report.get(0).endsWith("RUNNING") && System.currentTimeMillis() < deadline);
            assertTrue(report.get(0).startsWith("#" + order + " status=MATCH parity=一致 VM="), report.toString());
            assertTrue(report.get(1).startsWith("reason=Exact parity"), report.toString());
            assertTrue(world.run("/aco benchmark recent").contains(report.get(0)));
            // The comparison has already finished, so cancel has nothing to stop.
            assertEquals(List.of("ACO replay: no active comparison"), world.run("/aco benchmark cancel"));
        }
    }

    @Test
    void profilerRecentListsTheCalculationsJustMade() {
        System.setProperty("aco.profilerEnabled", "true");
        // configure() is re-run after setting the property so the bridge reads the new value.
        ProfilerBridge.configure();
        try (var world = new TestWorld()) {
            var ore = world.item("ore");
            world.processing(List.of(stack(ore, 1)), stack(world.item("ingot"), 1));
            world.run("/aco runtime plan 0 64 0 " + world.namespace + ":ingot 12");
            world.finished();
            var lines = world.run("/aco profiler recent");
            assertTrue(lines.get(0).matches("ACO profiler enabled=true detailed=false available=true samples=\\d+"), lines.get(0));
            var last = lines.get(lines.size() - 1);
            // The last line of the listing is expected to be this 12-ingot calculation, with its
            // timings and counters.
            assertTrue(last.matches("#\\d+ " + world.namespace + ":ingot x12 outcome=\\S+ .* times: .*elapsed=.* counters: .*"), last);
        } finally {
            // Clearing the property and re-running configure() keeps the enabled profiler from
            // leaking into other tests.
            System.clearProperty("aco.profilerEnabled");
            ProfilerBridge.configure();
        }
    }
}
