// Stand-in for the Bukkit API: runs repeating tasks on the server's ticks, 20 to a second.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.java.JavaPlugin;

public class BukkitScheduler {
    private final List<BukkitTask> tasks = new ArrayList<>();
    private long currentTick;

    public BukkitTask runTaskTimer(JavaPlugin plugin, Runnable task, long delay, long period) {
        BukkitTask timer = new BukkitTask(task, currentTick + Math.max(1, delay), Math.max(1, period));
        tasks.add(timer);
        return timer;
    }

    /** One tick: the tasks due at it run. */
    public void tick() {
        currentTick++;
        for (BukkitTask task : new ArrayList<>(tasks)) task.runIfDue(currentTick);
        tasks.removeIf(BukkitTask::isCancelled);
    }

    public List<BukkitTask> getPendingTasks() {
        return tasks.stream().filter(task -> !task.isCancelled()).toList();
    }
}
