// Stand-in for Minecraft's net.minecraft.server.MinecraftServer: one world and a tick loop on its own
// "Server thread" that runs 20 ticks a second, posts Forge's server tick events and runs queued tasks.
package net.minecraft.server;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;

public class MinecraftServer implements Executor {
    private static final long TICK_NANOS = TimeUnit.MILLISECONDS.toNanos(50);
    /** A loop further behind than this skips the missed ticks instead of racing to catch up. */
    private static final long MAX_LAG_NANOS = TimeUnit.SECONDS.toNanos(2);

    private final ServerLevel overworld = new ServerLevel(this);
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private volatile Thread thread;
    private volatile boolean running;
    private volatile int tickCount;
    private Commands commands;

    public ServerLevel overworld() { return overworld; }

    /** getCommands(): made on first use, which posts RegisterCommandsEvent, so construct the mods before. */
    public synchronized Commands m_129892_() {
        if (commands == null) commands = new Commands();
        return commands;
    }

    /** Starts the tick loop on a new thread named "Server thread". */
    public synchronized void start() {
        if (thread != null) throw new IllegalStateException("The server was already started");
        running = true;
        thread = new Thread(this::run, "Server thread");
        thread.start();
    }

    /**
     * Ends the tick loop: the server thread posts ServerStoppingEvent, runs the tasks still queued and
     * ends. Called from another thread, this waits until it has ended.
     */
    public void stop() {
        running = false;
        Thread server = thread;
        if (server == null || server == Thread.currentThread()) return;
        LockSupport.unpark(server);
        boolean interrupted = false;
        while (server.isAlive()) {
            try {
                server.join();
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        if (interrupted) Thread.currentThread().interrupt();
    }

    public boolean isRunning() { return running; }

    public int getTickCount() { return tickCount; }

    /** isSameThread(): whether the caller is the server thread. */
    public boolean m_18695_() { return Thread.currentThread() == thread; }

    /** Queues a task for the server thread, which runs it during its next tick. */
    @Override public void execute(Runnable task) { tasks.add(task); }

    private void run() {
        try {
            long next = System.nanoTime();
            while (running) {
                long deadline = next + TICK_NANOS;
                tick(() -> System.nanoTime() < deadline);
                next = deadline;
                long now = System.nanoTime();
                if (now - next > MAX_LAG_NANOS) next = now;
                while (running && (now = System.nanoTime()) < next) LockSupport.parkNanos(next - now);
            }
        } catch (Throwable crash) {
            System.err.println("The server crashed:");
            crash.printStackTrace();
        } finally {
            running = false;
            MinecraftForge.EVENT_BUS.post(new ServerStoppingEvent(this));
            runTasks();
        }
    }

    private void tick(BooleanSupplier haveTime) {
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START, haveTime, this));
        runTasks();
        tickCount++;
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END, haveTime, this));
    }

    /** A failing task is reported and the others still run. */
    private void runTasks() {
        for (Runnable task; (task = tasks.poll()) != null; ) {
            try {
                task.run();
            } catch (RuntimeException failure) {
                System.err.println("Error executing task on the server thread:");
                failure.printStackTrace();
            }
        }
    }
}
