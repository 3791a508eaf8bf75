/* Stand-in for the Paper API: an in-memory part of a Minecraft server, just enough for the plug-in to run. */
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import org.bukkit.plugin.Plugin;

/** Runs tasks on the server's ticks, in the order they were queued. */
public class BukkitScheduler {
    private final List<BukkitTask> tasks = new ArrayList<>();
    private long now;

    public BukkitTask runTask(Plugin plugin, Runnable task) { return add(plugin, task, 1, -1); }
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) { return add(plugin, task, Math.max(1, delay), -1); }
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) { return add(plugin, task, Math.max(1, delay), Math.max(1, period)); }

    private synchronized BukkitTask add(Plugin plugin, Runnable task, long delay, long period) {
        BukkitTask t = new BukkitTask(plugin, task, now + delay, period);
        tasks.add(t);
        return t;
    }

    public synchronized void cancelTasks(Plugin plugin) { for (BukkitTask t : tasks) if (t.owner == plugin) t.cancelled = true; }

    /** Runs the tasks due at [tick], in queue order; a task queued meanwhile for this tick runs too. */
    public void tick(long tick) {
        now = tick;
        for (int i = 0; ; i++) {
            BukkitTask t;
            synchronized (this) {
                if (i >= tasks.size()) break;
                t = tasks.get(i);
            }
            if (t.cancelled || t.due > tick) continue;
            try {
                t.task.run();
            } catch (Throwable e) {
                t.owner.getLogger().log(Level.WARNING, "Task of " + t.owner.getName() + " failed", e);
            }
            if (t.period > 0) t.due = tick + t.period; else t.cancelled = true;
        }
        synchronized (this) { tasks.removeIf(t -> t.cancelled); }
    }
}
