// Stand-in for the Bukkit API (stubs/): runs plugin tasks on the stand-in server's ticks. A task
// runs at the first tick after its delay (a delay under 1 counts as 1); asynchronous tasks run at
// the next tick, on the tick's thread, so a run is repeatable.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.logging.Level;

import org.bukkit.plugin.Plugin;

public class BukkitScheduler {
    private final List<BukkitTask> tasks = new ArrayList<BukkitTask>();
    private int nextId = 1;
    private long currentTick;
    private BukkitTask running;

    private synchronized BukkitTask add(Plugin plugin, Runnable task, long delay, long period) {
        BukkitTask t = new BukkitTask(nextId++, plugin, task, currentTick + Math.max(1, delay), period);
        tasks.add(t);
        return t;
    }

    public int scheduleSyncDelayedTask(Plugin plugin, Runnable task) {
        return add(plugin, task, 0, -1).getTaskId();
    }

    public int scheduleSyncDelayedTask(Plugin plugin, Runnable task, long delay) {
        return add(plugin, task, delay, -1).getTaskId();
    }

    public int scheduleSyncRepeatingTask(Plugin plugin, Runnable task, long delay, long period) {
        // A period under 1 repeats every tick here, unlike Bukkit, where a negative period runs
        // the task once.
        return add(plugin, task, delay, Math.max(1, period)).getTaskId();
    }

    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return add(plugin, task, 0, -1);
    }

    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return add(plugin, task, delay, -1);
    }

    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        return add(plugin, task, 0, -1);
    }

    public synchronized void cancelTask(int id) {
        for (BukkitTask t : tasks) {
            if (t.id == id) {
                t.cancelled = true;
            }
        }
    }

    public synchronized void cancelTasks(Plugin plugin) {
        for (BukkitTask t : tasks) {
            if (t.owner == plugin) {
                t.cancelled = true;
            }
        }
    }

    /** Whether the task is waiting for a later tick. */
    public synchronized boolean isQueued(int id) {
        for (BukkitTask t : tasks) {
            if (t.id == id && !t.cancelled) {
                return true;
            }
        }
        return false;
    }

    public synchronized boolean isCurrentlyRunning(int id) {
        return running != null && running.id == id;
    }

    /** Stand-in server only: passes one tick, running every task that is due. */
    public void tick() {
        currentTick++;
        List<BukkitTask> due = new ArrayList<BukkitTask>();
        synchronized (this) {
            tasks.removeIf(t -> t.cancelled);
            for (BukkitTask t : tasks) {
                if (t.runAt <= currentTick) {
                    due.add(t);
                }
            }
        }
        due.sort(Comparator.comparingLong((BukkitTask t) -> t.runAt).thenComparingInt(t -> t.id));
        for (BukkitTask t : due) {
            if (t.cancelled) {
                continue;
            }
            if (t.period > 0) {
                t.runAt = currentTick + t.period;
            } else {
                synchronized (this) {
                    tasks.remove(t);
                }
            }
            running = t;
            try {
                t.task.run();
            } catch (RuntimeException e) {
                t.owner.getLogger().log(Level.WARNING, "Task #" + t.id + " generated an exception", e);
            } finally {
                running = null;
            }
        }
    }
}
