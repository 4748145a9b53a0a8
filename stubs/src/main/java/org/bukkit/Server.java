// Stand-in for the server API: the server as the plugin and the stand-in's own API classes see it.
package org.bukkit;

import java.util.Collection;

import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.scoreboard.ScoreboardManager;

public interface Server {
    PluginManager getPluginManager();

    Collection<? extends Player> getOnlinePlayers();

    /** Sends the message to every player and the console; returns how many players got it. */
    int broadcastMessage(String message);

    ScoreboardManager getScoreboardManager();

    /** Runs the task after delay ticks (at least one), then every period ticks when period is above 0. */
    BukkitTask schedule(Runnable task, long delay, long period);
}
