/*
 * Exercises the /aco runtime commands through TestWorld as an operator console. plan starts a
 * diagnostic against the machine at 0 64 0, status reports its state and cancel stops it. The
 * cases cover exact results for small and very large quantities, rejection messages, one running
 * plan at a time, the request being forgotten when the server stops, and permission gating.
 * Because planning continues after the command returns, results are read through finished() or
 * after the entered latch opens.
 */
package com.zaldavo.ae2craftingoptimizer;

import static com.zaldavo.ae2craftingoptimizer.TestWorld.stack;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.util.List;
import java.util.concurrent.TimeUnit;

import net.minecraft.commands.CommandSourceStack;
import org.junit.jupiter.api.Test;

class RuntimeCommandsTest {
    @Test
    void planThenStatusReportsTheExactPlan() {
        try (var world = new TestWorld()) {
            var ore = world.item("ore");
            var ingot = world.item("ingot");
            var plate = world.item("plate");
            world.processing(List.of(stack(ore, 1)), stack(ingot, 1), stack(world.item("slag"), 1));
            world.processing(List.of(stack(ingot, 2)), stack(plate, 1));
            // 10 plates need 20 ingots, so 20 ore out of 100: nothing is missing, so
            // simulation=false and missingKeys=0. The only stored key used is ore (usedKeys=1),
            // and two patterns are involved.
            world.grid.addStock(ore, 100);

            var started = world.run("/aco runtime plan 0 64 0 " + world.namespace + ":plate 10");
            assertEquals(List.of("ACO runtime-grid diagnostic: " + world.namespace + ":plate x10 at 0, 64, 0"
                    + " (machine requester; no craft submission)"), started);
            var status = world.finished();
            assertEquals(2, status.size(), status.toString());
            assertTrue(status.get(0).startsWith("ACO runtime diagnostic: " + world.namespace + ":plate x10 at 0, 64, 0 requestAgeMs="));
            // The exactBytes value varies, so it is masked before the line is compared.
            assertEquals("status=COMPLETE simulation=false exactRequested=10 exactBytes=EXACT patterns=2 usedKeys=1 missingKeys=0",
                    status.get(1).replaceAll("exactBytes=\\d+", "exactBytes=EXACT"));

            // 10^40 plates stay exact; the ore is short, so the plan is a simulation with one missing key.
            var huge = BigInteger.TEN.pow(40);
            world.run("/aco runtime plan 0 64 0 " + world.namespace + ":plate " + huge);
            // The second status line carries the plan result; the first holds the request and its
            // age.
            var last = world.finished().get(1);
            assertTrue(last.startsWith("status=COMPLETE simulation=true exactRequested=" + huge + " exactBytes="), last);
            assertTrue(last.endsWith(" patterns=2 usedKeys=1 missingKeys=1"), last);
        }
    }

    @Test
    void badRequestsAreRejectedWithTheirReason() {
        try (var world = new TestWorld()) {
            var ore = world.item("ore");
            world.processing(List.of(stack(ore, 1)), stack(world.item("ingot"), 1));
            String ingot = " " + world.namespace + ":ingot ";
            // No grid is near 200 64 200, so the request fails before any planning.
            assertEquals(List.of("[failure] ACO runtime diagnostic rejected: IllegalArgumentException:"
                    + "No active loaded grid near this origin advertises this item"), world.run("/aco runtime plan 200 64 200" + ingot + "5"));
            assertEquals(List.of("[failure] ACO runtime diagnostic rejected: IllegalArgumentException:Unknown item identifier"),
                    world.run("/aco runtime plan 0 64 0 " + world.namespace + ":nothing 5"));
            // A quantity of 0 is below the planning range.
            assertEquals(List.of("[failure] ACO runtime diagnostic rejected: IllegalArgumentException:"
                    + "Quantity is outside the exact planning range"), world.run("/aco runtime plan 0 64 0" + ingot + "0"));
            assertEquals(List.of("[failure] ACO runtime diagnostic rejected: NumberFormatException:For input string: \"5x\""),
                    world.run("/aco runtime plan 0 64 0" + ingot + "5x"));
            // None of the rejected requests became the current one, so status still has nothing to
            // report.
            assertEquals(List.of("ACO runtime diagnostic: no request"), world.run("/aco runtime status"));
        }
    }

    @Test
    void aRunningPlanBlocksASecondOneAndCanBeCancelled() throws Exception {
        try (var world = new TestWorld()) {
            // A 40-link chain makes 40 lookups; held delays each by 100 ms, so the plan runs about
            // 4 seconds, long enough to observe RUNNING.
            world.chain(40);
            String plan = "/aco runtime plan 0 64 0 " + world.namespace + ":c0 5";
            world.held = true;
            assertEquals(1, world.run(plan).size());
            // The latch opens on the first delayed lookup, proving the plan is inside planning
            // before its status is read.
            assertTrue(world.entered.await(10, TimeUnit.SECONDS));
            assertEquals("status=RUNNING; no completed plan", world.run("/aco runtime status").get(1));
            assertEquals(List.of("[failure] ACO runtime diagnostic rejected: IllegalStateException:A diagnostic plan is already running"),
                    world.run(plan));
            assertEquals(List.of("ACO runtime diagnostic: cancellation requested; not completion"), world.run("/aco runtime cancel"));
            assertEquals("status=CANCELLED; no completed plan", world.run("/aco runtime status").get(1));
            // Once the plan is cancelled nothing is running, so a second cancel only reports that.
            assertEquals(List.of("ACO runtime diagnostic: no running request"), world.run("/aco runtime cancel"));
        }
    }

    @Test
    void stoppingTheServerCancelsAndForgetsARunningPlan() throws Exception {
        try (var world = new TestWorld()) {
            world.chain(40);
            world.held = true;
            world.run("/aco runtime plan 0 64 0 " + world.namespace + ":c0 5");
            assertTrue(world.entered.await(10, TimeUnit.SECONDS));
            world.server.stop();
            // The stopped server still answers a direct call: the request is gone.
            world.server.m_129892_().m_230957_(world.operator, "/aco runtime status");
            assertEquals("ACO runtime diagnostic: no request", world.operator.takeMessages().get(0).text());
        }
    }

    @Test
    void sourcesBelowOperatorLevelGetNothing() {
        try (var world = new TestWorld()) {
            // Permission level 1 is below the operator level of 4 used by TestWorld.operator.
            var player = new CommandSourceStack(world.server, world.server.overworld(), null, 1);
            for (String command : List.of("/aco runtime status", "/aco runtime cancel", "/aco profiler recent",
                    "/aco benchmark captures", "/aco runtime plan 0 64 0 minecraft:stone 1")) {
                // Each command, including a plan, must return 0 and send no line starting with
                // ACO.
                assertEquals(0, (int) world.onServer(() -> world.server.m_129892_().m_230957_(player, command)));
                assertTrue(player.takeMessages().stream().noneMatch(m -> m.text().startsWith("ACO")), command);
            }
        }
    }
}
