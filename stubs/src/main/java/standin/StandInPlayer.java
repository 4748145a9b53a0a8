// Stand-in for a player on the server: prints what reaches it and keeps its state.
package standin;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.scoreboard.Scoreboard;

final class StandInPlayer implements Player {
    private final StandInServer server;
    private final String name;
    Location at;
    GameMode gameMode = GameMode.SURVIVAL;
    boolean op;
    double health = 20;
    private StandInBoard board;
    private String actionbar = "";

    StandInPlayer(StandInServer server, String name, Location at) {
        this.server = server;
        this.name = name;
        this.at = at;
    }

    @Override
    public String getName() { return name; }

    /**
     * Whole block coordinates only, where Bukkit gives the exact position.
     */
    @Override
    public Location getLocation() { return new Location(at.getWorld(), at.getBlockX(), at.getBlockY(), at.getBlockZ()); }

    @Override
    public GameMode getGameMode() { return gameMode; }

    @Override
    public boolean isOnline() { return true; }

    @Override
    public boolean isDead() { return health <= 0; }

    /**
     * Stores any value; Bukkit throws for health below 0 or above the maximum.
     */
    @Override
    public void setHealth(double health) { this.health = health; }

    /** Permissions default to op. */
    @Override
    public boolean hasPermission(String permission) { return op; }

    @Override
    public void sendMessage(String message) { server.print(name, message); }

    @Override
    public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        sendMessage("title: " + title + " / " + subtitle);
    }

    @Override
    public void playSound(Location location, Sound sound, float volume, float pitch) { sendMessage("sound: " + sound); }

    @Override
    public void setScoreboard(Scoreboard scoreboard) { board = (StandInBoard) scoreboard; }

    @Override
    public Spigot spigot() {
        return new Spigot() {
            // Ignores the message type and prints only changed text, unlike Bukkit.
            @Override
            public void sendMessage(ChatMessageType position, BaseComponent component) {
                String text = component.toPlainText();
                if (!text.equals(actionbar)) StandInPlayer.this.sendMessage("actionbar: " + (actionbar = text));
            }
        };
    }

    void show() {
        sendMessage(health + " health, " + (isDead() ? "dead, " : "alive, ") + gameMode
                + " at " + at.getBlockX() + " " + at.getBlockY() + " " + at.getBlockZ());
        if (board != null) board.sidebar().forEach(line -> sendMessage("sidebar: " + line));
        sendMessage("actionbar: " + actionbar);
    }
}
