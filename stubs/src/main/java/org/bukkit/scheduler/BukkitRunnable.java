// Stand-in for the server API: a task that runs on server ticks, 20 a second.
package org.bukkit.scheduler;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

public abstract class BukkitRunnable implements Runnable {
    private BukkitTask task;

    public BukkitTask runTaskLater(Plugin plugin, long delay) {
        return task = Bukkit.getServer().schedule(this, delay, 0);
    }

    public BukkitTask runTaskTimer(Plugin plugin, long delay, long period) {
        return task = Bukkit.getServer().schedule(this, delay, period);
    }

    public void cancel() { task.cancel(); }
}
