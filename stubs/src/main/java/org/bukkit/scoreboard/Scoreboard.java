// Stand-in for the server API: a scoreboard that a player sees.
package org.bukkit.scoreboard;

public interface Scoreboard {
    Objective registerNewObjective(String name, String criteria, String displayName);
}
