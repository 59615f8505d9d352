// Stand-in for the Bukkit API (stubs/): a task the stand-in scheduler runs on a tick.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

public class BukkitTask {
    final int id;
    final Plugin owner;
    final Runnable task;
    final long period;
    long runAt;
    boolean cancelled;

    BukkitTask(int id, Plugin owner, Runnable task, long runAt, long period) {
        this.id = id;
        this.owner = owner;
        this.task = task;
        this.runAt = runAt;
        this.period = period;
    }

    public int getTaskId() {
        return id;
    }

    public void cancel() {
        cancelled = true;
    }
}
