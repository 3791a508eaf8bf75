/* Stand-in for the Paper API: an in-memory part of a Minecraft server, just enough for the plug-in to run. */
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

/** A task waiting on the scheduler. */
public class BukkitTask {
    final Plugin owner;
    final Runnable task;
    final long period;
    long due;
    boolean cancelled;

    BukkitTask(Plugin owner, Runnable task, long due, long period) {
        this.owner = owner;
        this.task = task;
        this.due = due;
        this.period = period;
    }

    public Plugin getOwner() { return owner; }
    public boolean isCancelled() { return cancelled; }
    public void cancel() { cancelled = true; }
}
