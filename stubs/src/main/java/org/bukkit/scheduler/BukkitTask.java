// Stand-in for the Bukkit API: a repeating task of the scheduler.
package org.bukkit.scheduler;

/**
 * A class here, whereas in Bukkit BukkitTask is an interface.
 */
public class BukkitTask {
    private final Runnable task;
    private final long period;
    private long nextTick;
    private boolean cancelled;

    BukkitTask(Runnable task, long firstTick, long period) {
        this.task = task;
        this.nextTick = firstTick;
        this.period = period;
    }

    void runIfDue(long tick) {
        if (cancelled || tick < nextTick) return;
        nextTick = tick + period;
        task.run();
    }

    public void cancel() {
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }
}
