// Stand-in for the server API: the score of one entry.
package org.bukkit.scoreboard;

public interface Score {
    void setScore(int score);
}
