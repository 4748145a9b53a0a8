// Stand-in for the server API: a titled list of scores.
package org.bukkit.scoreboard;

public interface Objective {
    void setDisplaySlot(DisplaySlot slot);

    Score getScore(String entry);
}
