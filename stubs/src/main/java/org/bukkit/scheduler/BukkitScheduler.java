// Stand-in for the Bukkit API (stubs/): only the members DirtCryptoStore calls, for local runs and tests.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;

import org.bukkit.plugin.Plugin;

/**
 * The server's main thread runs one queue in 50 ms ticks; asynchronous timers run on a thread of
 * their own, so they never hold up a tick.
 */
public final class BukkitScheduler {

    private static final long TICK_MILLIS = 50L;

    private final class MainTask implements BukkitTask {
        private final Runnable task;
        private final long dueTick;
        private volatile boolean cancelled;

        private MainTask(Runnable task, long dueTick) {
            this.task = task;
            this.dueTick = dueTick;
        }

        @Override
        public void cancel() {
            cancelled = true;
        }
    }

    private final List<MainTask> queue = new ArrayList<>();
    private final ScheduledExecutorService async = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "Server async");
        thread.setDaemon(true);
        return thread;
    });
    private final Thread mainThread = new Thread(this::tickLoop, "Server thread");
    private volatile boolean running = true;
    private long currentTick;

    public BukkitScheduler() {
        mainThread.start();
    }

    /**
     * Runs on the next tick.
     */
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return runTaskLater(plugin, task, 0L);
    }

    /**
     * The plugin argument is ignored here, while Bukkit rejects a null or disabled plugin.
     */
    public synchronized BukkitTask runTaskLater(Plugin plugin, Runnable task, long delayTicks) {
        MainTask scheduled = new MainTask(task, currentTick + Math.max(1L, delayTicks));
        queue.add(scheduled);
        return scheduled;
    }

    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delayTicks, long periodTicks) {
        // The Bukkit server runs asynchronous tasks on a pool, but here they share one thread, so
        // a slow task delays the others.
        ScheduledFuture<?> future = async.scheduleAtFixedRate(() -> runSafely(task),
                delayTicks * TICK_MILLIS, Math.max(1L, periodTicks) * TICK_MILLIS, TimeUnit.MILLISECONDS);
        return () -> future.cancel(false);
    }

    /**
     * Runs the task on the main thread and waits until it has run; console lines go this way.
     */
    public void runAndWait(Runnable task) {
        if (Thread.currentThread() == mainThread) {
            task.run();
            return;
        }
        CompletableFuture<Void> done = new CompletableFuture<>();
        runTask(null, () -> {
            try {
                task.run();
                done.complete(null);
            } catch (Throwable ex) {
                done.completeExceptionally(ex);
            }
        });
        done.join();
    }

    public void shutdown() {
        running = false;
        async.shutdownNow();
        if (Thread.currentThread() != mainThread) {
            try {
                mainThread.join();
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private void tickLoop() {
        long nextTick = System.nanoTime();
        while (running) {
            List<MainTask> due = new ArrayList<>();
            synchronized (this) {
                currentTick++;
                queue.removeIf(task -> task.dueTick <= currentTick && due.add(task));
            }
            for (MainTask task : due) {
                if (!task.cancelled) {
                    runSafely(task.task);
                }
            }
            nextTick += TimeUnit.MILLISECONDS.toNanos(TICK_MILLIS);
            LockSupport.parkNanos(nextTick - System.nanoTime());
        }
    }

    // A failing task is logged and the server goes on, as a real one does.
    private static void runSafely(Runnable task) {
        try {
            task.run();
        } catch (Throwable ex) {
            System.err.println("Task generated an exception");
            ex.printStackTrace();
        }
    }
}
