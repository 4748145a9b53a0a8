// Stand-in for the server API: an online player.
package org.bukkit.entity;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.command.CommandSender;
import org.bukkit.scoreboard.Scoreboard;

public interface Player extends CommandSender {
    String getName();

    /** A copy of where the player stands. */
    Location getLocation();

    GameMode getGameMode();

    boolean isOnline();

    boolean isDead();

    /** A health of 0 kills the player. */
    void setHealth(double health);

    void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut);

    void playSound(Location location, Sound sound, float volume, float pitch);

    void setScoreboard(Scoreboard scoreboard);

    Spigot spigot();

    class Spigot {
        public void sendMessage(ChatMessageType position, BaseComponent component) {
            throw new UnsupportedOperationException();
        }
    }
}
