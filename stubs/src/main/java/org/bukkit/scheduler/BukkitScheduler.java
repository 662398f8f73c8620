// Stand-in for the Paper API: only the members Velvotor calls.
package org.bukkit.scheduler;

import java.util.*;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.*;

import org.bukkit.plugin.Plugin;

public final class BukkitScheduler {
    private final Logger logger;
    private final AtomicInteger ids = new AtomicInteger();
    // Any thread may schedule; only tick() moves new tasks into the list it runs from.
    private final Queue<BukkitTask> incoming = new ConcurrentLinkedQueue<>();
    private final List<BukkitTask> tasks = new ArrayList<>();
    private volatile long currentTick;

    public BukkitScheduler(Logger logger) { this.logger = logger; }

    public BukkitTask runTask(Plugin plugin, Runnable task) { return schedule(plugin, task, 1L, 0L); }
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) { return schedule(plugin, task, delay, 0L); }
    /**
     * A negative period is raised to 1, so the task repeats every tick, whereas Paper treats a
     * negative period as no repeat and runs the task once.
     */
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) { return schedule(plugin, task, delay, Math.max(1L, period)); }

    public void cancelTasks(Plugin plugin) {
        incoming.forEach(task -> { if (task.owner == plugin) task.cancel(); });
        tasks.forEach(task -> { if (task.owner == plugin) task.cancel(); });
    }

    /** Host side: runs one server tick on the calling thread. */
    public void tick() {
        long now = ++currentTick;
        for (BukkitTask task; (task = incoming.poll()) != null; ) tasks.add(task);
        List<BukkitTask> due = new ArrayList<>(tasks.stream().filter(task -> task.nextRun <= now).toList());
        due.sort(Comparator.comparingLong((BukkitTask task) -> task.nextRun).thenComparingInt(task -> task.id));
        for (BukkitTask task : due) {
            if (task.isCancelled()) continue;
            try {
                task.runnable.run();
            } catch (Throwable exception) {
                logger.log(Level.WARNING, "Task #" + task.id + " for " + task.owner.getName() + " generated an exception", exception);
            }
            task.nextRun = task.period > 0 ? now + task.period : Long.MAX_VALUE;
        }
        tasks.removeIf(task -> task.isCancelled() || task.nextRun == Long.MAX_VALUE);
    }

    private BukkitTask schedule(Plugin plugin, Runnable runnable, long delay, long period) {
        BukkitTask task = new BukkitTask(ids.incrementAndGet(), plugin, runnable, currentTick + Math.max(1L, delay), period);
        incoming.add(task);
        return task;
    }
}
