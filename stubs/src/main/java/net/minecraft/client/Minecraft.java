// Stand-in for Minecraft's net.minecraft.client.Minecraft: the client of this process. It runs on its own "Render
// thread" at 20 ticks a second: each tick runs the queued tasks (packets arrive there), ticks the open screen and,
// when someone watches frames, draws one (a 427 x 240 GUI at scale 2, so 854 x 480 pixels) and hands it over.
package net.minecraft.client;

import java.awt.image.BufferedImage;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;
import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.Connection;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkRegistry;
import org.jetbrains.annotations.Nullable;

public class Minecraft implements Executor {
    public static final int WIDTH = 427;
    public static final int HEIGHT = 240;
    public static final int GUI_SCALE = 2;
    private static final Minecraft INSTANCE = new Minecraft();

    /** player */
    public volatile LocalPlayer f_91074_;
    /** screen */
    public volatile Screen f_91080_;
    /** font */
    public final Font f_91062_ = new Font();
    private volatile ClientPacketListener connection;
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private volatile Thread thread;
    private volatile Consumer<GuiGraphics> frames;

    /** getInstance() */
    public static Minecraft m_91087_() { return INSTANCE; }

    /** getConnection() */
    public @Nullable ClientPacketListener m_91403_() { return connection; }

    /** Starts the client's thread, once. */
    public synchronized void start() {
        if (thread != null) return;
        thread = new Thread(this::run, "Render thread");
        thread.setDaemon(true);
        thread.start();
    }

    /** Queues a task for the client thread. */
    @Override public void execute(Runnable task) { tasks.add(task); }

    public boolean isSameThread() { return Thread.currentThread() == thread; }

    /** After each tick, the client thread draws a frame and hands it to this watcher (null: no frames). */
    public void onFrame(@Nullable Consumer<GuiGraphics> watcher) { frames = watcher; }

    /**
     * Joins the server of this process (as an integrated server's player list would) as a player of the given
     * permission level, with a client that has the given channels (null: a vanilla client). Channel versions are
     * checked first; the open screen closes. Returns the player on the server.
     */
    public ServerPlayer joinLocal(MinecraftServer server, int permission, @Nullable Set<ResourceLocation> channels) {
        NetworkRegistry.handshake(channels);
        Connection serverEnd = new Connection(server, NetworkRegistry.names());
        Connection clientEnd = new Connection(this, channels == null ? Set.of() : channels);
        Connection.link(serverEnd, clientEnd);
        ServerPlayer player = new ServerPlayer(server.overworld(), serverEnd, permission);
        start();
        execute(() -> {
            f_91074_ = new LocalPlayer();
            connection = new ClientPacketListener(clientEnd);
            m_91152_(null);
        });
        return player;
    }

    /** setScreen(screen): on the client thread only; a new screen is laid out at the window's GUI size. */
    public void m_91152_(@Nullable Screen screen) {
        if (thread != null && !isSameThread()) throw new IllegalStateException("setScreen off the client thread");
        f_91080_ = screen;
        if (screen != null) screen.m_6575_(this, WIDTH, HEIGHT);
    }

    /** Draws the open screen (or nothing) as a frame, with the mouse at the given GUI position. */
    public GuiGraphics drawFrame(int mouseX, int mouseY) {
        GuiGraphics graphics = new GuiGraphics(new BufferedImage(WIDTH * GUI_SCALE, HEIGHT * GUI_SCALE, BufferedImage.TYPE_INT_RGB), GUI_SCALE);
        graphics.m_280509_(0, 0, WIDTH, HEIGHT, 0xFF3C4A3E);
        Screen screen = f_91080_;
        if (screen != null) screen.m_88315_(graphics, mouseX, mouseY, 0f);
        return graphics;
    }

    private void run() {
        long next = System.nanoTime();
        while (true) {
            for (Runnable task; (task = tasks.poll()) != null; ) {
                try {
                    task.run();
                } catch (RuntimeException failure) {
                    System.err.println("Error executing task on the client thread:");
                    failure.printStackTrace();
                }
            }
            try {
                Screen screen = f_91080_;
                if (screen != null) screen.m_86600_();
                Consumer<GuiGraphics> watcher = frames;
                if (watcher != null) watcher.accept(drawFrame(-1, -1));
            } catch (RuntimeException failure) {
                System.err.println("Error ticking the client:");
                failure.printStackTrace();
            }
            next = Math.max(next + TimeUnit.MILLISECONDS.toNanos(50), System.nanoTime() - TimeUnit.SECONDS.toNanos(1));
            for (long now; (now = System.nanoTime()) < next; ) LockSupport.parkNanos(next - now);
        }
    }
}
