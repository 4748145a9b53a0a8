// Stand-in for a scoreboard on the server: one objective, kept so that the sidebar can be read.
package standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Score;
import org.bukkit.scoreboard.Scoreboard;

final class StandInBoard implements Scoreboard, Objective {
    private final Map<String, Integer> scores = new HashMap<>();
    private String title;
    private DisplaySlot slot;

    @Override
    public Objective registerNewObjective(String name, String criteria, String displayName) {
        title = displayName;
        return this;
    }

    @Override
    public void setDisplaySlot(DisplaySlot slot) { this.slot = slot; }

    @Override
    public Score getScore(String entry) { return score -> scores.put(entry, score); }

    /** The title, then the entries from the highest score down; empty when nothing is in the sidebar. */
    List<String> sidebar() {
        List<String> lines = new ArrayList<>();
        if (slot != DisplaySlot.SIDEBAR) return lines;
        lines.add(title);
        scores.entrySet().stream().sorted(Map.Entry.<String, Integer>comparingByValue().reversed())
                .forEach(e -> lines.add(e.getKey()));
        return lines;
    }
}
