/*
 * Drives the profiler screen from start to finish. Each test builds a TestWorld with finished
 * ingot plans, joins the in-process client to its server, runs "/aco profiler gui" as that player
 * and waits until the client's current screen is a ProfilerScreen. Screen calls go through
 * onClient, which runs them on the client's executor with a 10 second timeout. until polls every
 * 10 ms for up to 10 seconds. view() draws one frame and reads the rows, the selection and the
 * details back from text positions and the highlight fill, so the assertions depend on the
 * screen's layout offsets. The profiler property is set before all tests and cleared after them.
 */
package com.zaldavo.ae2craftingoptimizer;

import static com.zaldavo.ae2craftingoptimizer.TestWorld.stack;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zaldavo.ae2craftingoptimizer.diagnostics.ProfilerBridge;
import com.zaldavo.ae2craftingoptimizer.diagnostics.client.ProfilerScreen;

import java.io.File;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;
import java.util.function.Supplier;
import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkRegistry;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** /aco profiler gui as the console sends it, with the client of this process receiving the screen. */
class ProfilerScreenTest {
    private static final Minecraft CLIENT = Minecraft.m_91087_();

    /** What a drawn frame shows: the list rows (newest first), the highlighted row and the visible detail lines. */
    record View(GuiGraphics frame, int top, List<String> rows, String selected, List<String> details) {
    }

    @BeforeAll
    static void profilerOn() {
        System.setProperty("aco.profilerEnabled", "true");
        ProfilerBridge.configure();
    }

    @AfterAll
    static void profilerOff() {
        System.clearProperty("aco.profilerEnabled");
        ProfilerBridge.configure();
    }

    @Test
    void guiOpensTheRecentProfilesWithTheNewestDetailed() throws Exception {
        try (var world = world(3)) {
            // Permission level 4 plus every registered channel name is what lets the screen open;
            // the refusal test varies exactly these two arguments.
            open(world, CLIENT.joinLocal(world.server, 4, NetworkRegistry.names()));
            var view = view();
            // ImageIO.write fails if the target directory does not exist, so this expects to run
            // from the module root.
            ImageIO.write(view.frame().image(), "png", new File("target/profiler-screen.png"));
            var texts = view.frame().texts().stream().map(GuiGraphics.Text::text).toList();
            assertTrue(texts.containsAll(List.of("ACO 計算プロファイラー", "直近の計算", "詳細", "↻", "Done")), texts.toString());
            var recent = world.run("/aco profiler recent");
            for (int i = 0; i < 3; i++) {
                var order = recent.get(recent.size() - 1 - i).split(" ")[0];
                assertTrue(view.rows().get(i).startsWith(order + " "), view.rows() + " " + order);
            }
            // The count is taken over every text in the frame, so the three rows each showing the
            // ingot id are the only texts equal to it.
            assertEquals(3, texts.stream().filter(text -> text.equals(world.namespace + ":ingot")).count());
            assertEquals(view.rows().get(0), view.selected());
            assertTrue(view.details().get(0).startsWith("最大の計測済み区間: "), view.details().toString());
            assertTrue(view.details().size() > 5);
        }
    }

    @Test
    void opensRefusedAnswerOnlyTheSource() {
        try (var world = world(1)) {
            // An empty channel set and a null one get the same failure line, sent back to the
            // source itself.
            var unavailable = List.of("[failure] ACO profiler GUI unavailable on this client; use /aco profiler recent");
            assertEquals(unavailable, world.run(CLIENT.joinLocal(world.server, 4, Set.of()).m_20203_(), "/aco profiler gui"));
            assertEquals(unavailable, world.run(CLIENT.joinLocal(world.server, 4, null).m_20203_(), "/aco profiler gui"));
            var guest = CLIENT.joinLocal(world.server, 0, NetworkRegistry.names());
            // A level 0 player gets no ACO line at all; flushing the client before the null check
            // gives any screen packet the chance to arrive first.
            assertTrue(world.run(guest.m_20203_(), "/aco profiler gui").stream().noneMatch(line -> line.contains("ACO")));
            flushClient();
            assertNull(CLIENT.f_91080_);

            var operator = CLIENT.joinLocal(world.server, 4, NetworkRegistry.names());
            open(world, operator);
            // The second request comes right after open() succeeded, so the once-a-second limit
            // turns it away.
            assertEquals(List.of("[failure] ACO profiler: wait one second before refreshing"),
                    world.run(operator.m_20203_(), "/aco profiler gui"));
        }
    }

    @Test
    void refreshUpdatesTheOpenScreenKeepingTheSelection() throws Exception {
        try (var world = world(2)) {
            var screen = open(world, CLIENT.joinLocal(world.server, 4, NetworkRegistry.names()));
            // Selection moves from the newest row (index 0) to index 1; the plan added next pushes
            // it one further down, to index 2.
            key(screen, GLFW.GLFW_KEY_DOWN);
            var kept = view().selected();
            plan(world, 3);
            var recent = world.run("/aco profiler recent");
            var newest = recent.get(recent.size() - 1).split(" ")[0] + " ";
            Thread.sleep(1100); // the server answers a player once a second
            // The first widget is the one clicked at (20, HEIGHT - 20); f_93623_ is false right
            // after the click and true again later.
            AbstractWidget refresh = screen.widgets().get(0);
            // before is taken after the sleep, so the final assertion shows f_93623_ turned true
            // again no sooner than one second after the click.
            long before = System.nanoTime();
            assertTrue(onClient(() -> screen.m_6375_(20, Minecraft.HEIGHT - 20, 0)));
            assertFalse(onClient(() -> refresh.f_93623_));
            var updated = until(() -> view().rows().get(0).startsWith(newest) ? view() : null);
            assertEquals(kept, updated.selected());
            assertEquals(2, updated.rows().indexOf(kept));
            assertNotNull(until(() -> onClient(() -> refresh.f_93623_) ? true : null));
            assertTrue(System.nanoTime() - before >= TimeUnit.SECONDS.toNanos(1));
        }
    }

    @Test
    void keysWheelAndClicksNavigate() {
        try (var world = world(3)) {
            var screen = open(world, CLIENT.joinLocal(world.server, 4, NetworkRegistry.names()));
            var rows = view().rows();
            // UP on the first row leaves the selection on row 0; it does not wrap.
            key(screen, GLFW.GLFW_KEY_UP);
            assertEquals(rows.get(0), view().selected());
            key(screen, GLFW.GLFW_KEY_DOWN);
            key(screen, GLFW.GLFW_KEY_DOWN);
            assertEquals(rows.get(2), view().selected());
            key(screen, GLFW.GLFW_KEY_UP);
            var top = view();
            assertEquals(rows.get(1), top.selected());

            // One wheel step of -1 over the details moves them by three lines: the new first line
            // is the old fourth. A step of +1 undoes it.
            assertTrue(onClient(() -> screen.m_6050_(300, top.top() + 20, -1)));
            var wheeled = view();
            assertEquals(top.details().get(3), wheeled.details().get(0));
            assertTrue(onClient(() -> screen.m_6050_(300, top.top() + 20, 1)));
            assertEquals(top.details(), view().details());
            key(screen, GLFW.GLFW_KEY_PAGE_DOWN);
            assertEquals(wheeled.details().get(top.details().size() - 3), view().details().get(0));
            key(screen, GLFW.GLFW_KEY_PAGE_UP);
            assertEquals(top.details(), view().details());

            // Rows are 30 pixels apart, so y = top + 70 falls in [top + 60, top + 90), which is
            // row index 2.
            assertTrue(onClient(() -> screen.m_6375_(20, top.top() + 2 * 30 + 10, 0)));
            assertEquals(rows.get(2), view().selected());
        }
    }

    /** A world whose newest profiles are `plans` finished plans of its ingot. */
    private static TestWorld world(int plans) {
        // One processing pattern, ore to ingot; the plans use amounts 1..plans, so the newest
        // profile has amount plans.
        var world = new TestWorld();
        world.processing(List.of(stack(world.item("ore"), 1)), stack(world.item("ingot"), 1));
        for (int i = 1; i <= plans; i++) plan(world, i);
        return world;
    }

    private static void plan(TestWorld world, int amount) {
        // finished() blocks until the plan leaves RUNNING, so the profiles are recorded in call
        // order.
        world.run("/aco runtime plan 0 64 0 " + world.namespace + ":ingot " + amount);
        world.finished();
    }

    private static ProfilerScreen open(TestWorld world, ServerPlayer player) {
        flushClient(); // joining closed the screen of an earlier test
        // Opening sends nothing back to the command source; the screen arrives on the client
        // asynchronously, so the screen is polled for.
        assertEquals(List.of(), world.run(player.m_20203_(), "/aco profiler gui"));
        return until(() -> CLIENT.f_91080_ instanceof ProfilerScreen screen ? screen : null);
    }

    /**
     * The key is sent with scancode and modifiers 0, and the screen must report it handled.
     */
    private static void key(ProfilerScreen screen, int key) { assertTrue(onClient(() -> screen.m_7933_(key, 0, 0))); }

    /** Waits for the packets queued on the client and for the work that they queue in turn. */
    private static void flushClient() { onClient(() -> CompletableFuture.runAsync(() -> { }, CLIENT)).join(); }

    private static <T> T onClient(Supplier<T> call) {
        // join rethrows a failure or the timeout as an exception, so a stuck client fails the test
        // instead of hanging it.
        return CompletableFuture.supplyAsync(call, CLIENT).orTimeout(10, TimeUnit.SECONDS).join();
    }

    private static <T> T until(Supplier<T> check) {
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        for (T value; ; ) {
            // After the deadline the last result, possibly null, is returned, so callers'
            // assertNotNull or later dereference fails instead of looping.
            if ((value = check.get()) != null || System.nanoTime() > deadline) return value;
            LockSupport.parkNanos(TimeUnit.MILLISECONDS.toNanos(10));
        }
    }

    private static View view() {
        var frame = onClient(() -> CLIENT.drawFrame(-1, -1));
        var texts = frame.texts();
        // The list starts 11 pixels below the list heading; the details column is found by the x
        // of the details heading.
        int top = texts.stream().filter(text -> text.text().equals("直近の計算")).findFirst().orElseThrow().y() + 11;
        int detailX = texts.stream().filter(text -> text.text().equals("詳細")).findFirst().orElseThrow().x();
        // The fill of this exact colour is taken as the highlight; orElseThrow makes view() throw
        // when no row is highlighted.
        int highlight = frame.fills().stream().filter(fill -> fill.color() == 0xFF324E48).findFirst().orElseThrow().y1();
        // Rows are texts at x 14, at or below top, starting with "#"; the selected one sits 4
        // pixels below the highlight's top edge.
        var rows = texts.stream().filter(text -> text.x() == 14 && text.y() >= top && text.text().startsWith("#")).toList();
        return new View(frame, top, rows.stream().map(GuiGraphics.Text::text).toList(),
                rows.stream().filter(text -> text.y() == highlight + 4).map(GuiGraphics.Text::text).findFirst().orElse(null),
                texts.stream().filter(text -> text.x() == detailX && text.y() >= top).map(GuiGraphics.Text::text).toList());
    }
}
