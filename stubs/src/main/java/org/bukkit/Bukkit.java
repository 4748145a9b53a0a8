// Stand-in for the server API: static access to the running server.
package org.bukkit;

import java.util.Collection;

import org.bukkit.entity.Player;
import org.bukkit.scoreboard.ScoreboardManager;

public final class Bukkit {
    private static Server server;

    private Bukkit() {}

    /**
     * Replaces any earlier server here; Bukkit's own setServer refuses a second one.
     */
    public static void setServer(Server running) { server = running; }

    public static Server getServer() { return server; }

    public static Collection<? extends Player> getOnlinePlayers() { return server.getOnlinePlayers(); }

    public static int broadcastMessage(String message) { return server.broadcastMessage(message); }

    public static ScoreboardManager getScoreboardManager() { return server.getScoreboardManager(); }
}
