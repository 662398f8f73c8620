// Stand-in for the Paper API: only the members Velvotor calls.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

public final class BukkitTask {
    final int id;
    final Plugin owner;
    final Runnable runnable;
    final long period;
    long nextRun;
    private volatile boolean cancelled;

    BukkitTask(int id, Plugin owner, Runnable runnable, long nextRun, long period) {
        this.id = id; this.owner = owner; this.runnable = runnable; this.nextRun = nextRun; this.period = period;
    }

    public int getTaskId() { return id; }
    public boolean isCancelled() { return cancelled; }
    /**
     * This stub's cancel only sets a flag, while Bukkit's task cancels itself through the
     * scheduler.
     */
    public void cancel() { cancelled = true; }
}
