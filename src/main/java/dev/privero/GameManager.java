/*
 * Runs a timed game on a Bukkit server in which one block type at a time is cursed. Each cycle
 * scans the blocks around non-spectator players, picks a random type seven seconds before the
 * change, warns players five seconds before it, and then makes it the current cursed block. The
 * one-shot cycle tasks share currentCursedBlock, nextCursedBlock and secondsUntilNext with two
 * repeating tasks that redraw each player's sidebar every second and action bar every four ticks.
 * start must run first, because setNextBlock and skip do nothing until it has. Those two cancel
 * the pending cycle and reschedule it, while stop cancels every task and blanks all scoreboards.
 */
package dev.privero;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.stream.Collectors;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.ScoreboardManager;

public class GameManager {

    private final PriveRo plugin;

    private boolean running = false;
    private Material currentCursedBlock = null;
    private Material nextCursedBlock = null;
    /**
     * Display countdown only: the countdown task decrements it and cycle code resets it, but no
     * task's timing is derived from it.
     */
    private int secondsUntilNext = 0;
    /**
     * Counts from the most recent non-empty scan, ordered by count descending. An empty scan
     * leaves the previous map in place.
     */
    private Map<Material, Integer> lastScanCounts = new LinkedHashMap<>();

    // Tasks
    private BukkitTask preScanTask;   // fires 7s before change — scans + sets nextCursedBlock
    private BukkitTask announceTask;  // fires 5s before change — broadcasts incoming warning
    private BukkitTask curseTask;     // fires at 0s — activates the cursed block
    private BukkitTask countdownTask;
    private BukkitTask proximityTask;

    private static final int PRE_SCAN_SECONDS  = 7; // how early to scan before the change
    private static final int ANNOUNCE_SECONDS  = 5; // how early to warn players before the change

    /**
     * These types are skipped while counting, so a scan can never pick them. setNextBlock does not
     * consult this set.
     */
    private static final Set<Material> NEVER_CURSE = new HashSet<>(Arrays.asList(
        Material.AIR, Material.CAVE_AIR, Material.VOID_AIR,
        Material.BEDROCK, Material.BARRIER, Material.LIGHT,
        Material.COMMAND_BLOCK, Material.CHAIN_COMMAND_BLOCK,
        Material.REPEATING_COMMAND_BLOCK, Material.STRUCTURE_BLOCK, Material.STRUCTURE_VOID
    ));

    public GameManager(PriveRo plugin) {
        this.plugin = plugin;
    }

    /**
     * Counts every block in a cube of side 2r+1 around each non-spectator player, so the default
     * radius 15 means 31³ = 29,791 lookups per player. Where two players' cubes overlap, those
     * blocks are counted twice. Returns null when nobody qualifies or every block is excluded.
     */
    private Material scanAndPickBlock() {
        int radius = plugin.getConfig().getInt("scan-radius", 15);
        Map<Material, Integer> counts = new HashMap<>();

        for (Player p : Bukkit.getOnlinePlayers()) {
            if (p.getGameMode() == GameMode.SPECTATOR) continue;
            Location loc = p.getLocation();
            World world = loc.getWorld();

            for (int x = -radius; x <= radius; x++)
                for (int y = -radius; y <= radius; y++)
                    for (int z = -radius; z <= radius; z++) {
                        Material type = world.getBlockAt(
                            loc.getBlockX() + x, loc.getBlockY() + y, loc.getBlockZ() + z
                        ).getType();
                        if (!NEVER_CURSE.contains(type)) counts.merge(type, 1, Integer::sum);
                    }
        }

        if (counts.isEmpty()) return null;

        // Sorting by value, descending, with LinkedHashMap keeps that order for callers of
        // getLastScanCounts. The merge function never runs because the keys are already unique.
        lastScanCounts = counts.entrySet().stream()
            .sorted(Map.Entry.<Material, Integer>comparingByValue().reversed())
            .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (a, b) -> a, LinkedHashMap::new));

        // The pick is uniform over distinct types and not weighted by count, so a type seen once
        // is as likely as one seen thousands of times.
        List<Material> found = new ArrayList<>(counts.keySet());
        return found.get(new Random().nextInt(found.size()));
    }

    // Fully schedules one curse cycle from now. Called at start, after a skip or a
    // manually set block, and again at the end of each cycle.
    private void scheduleNextCycle(long delayTicks) {
        // Read once here so that the curse task reschedules with the interval that applied when
        // this cycle was set up.
        int intervalSeconds = plugin.getConfig().getInt("interval-seconds", 120);

        // With delayTicks = 200 (10 s), the pre-scan fires at tick 60 and the announce at tick
        // 100, that is 7 s and 5 s before the curse. Any delay under 140 ticks clamps these
        // offsets to 0, so they run as soon as the scheduler allows.
        long preScanTicks = delayTicks - (PRE_SCAN_SECONDS * 20L);
        long announceTicks = delayTicks - (ANNOUNCE_SECONDS * 20L);
        if (preScanTicks < 0) preScanTicks = 0;
        if (announceTicks < 0) announceTicks = 0;

        // Pre-scan: runs 7s before the change
        preScanTask = new BukkitRunnable() {
            @Override public void run() {
                if (!running) return;
                // May store null when the scan finds nothing. The announce then stays silent and
                // the curse task scans again.
                nextCursedBlock = scanAndPickBlock();
            }
        }.runTaskLater(plugin, preScanTicks);

        // Announce: runs 5s before the change
        announceTask = new BukkitRunnable() {
            @Override public void run() {
                if (!running) return;
                if (nextCursedBlock != null) announceIncoming(nextCursedBlock);
            }
        }.runTaskLater(plugin, announceTicks);

        // Curse: runs at the exact change time
        curseTask = new BukkitRunnable() {
            @Override public void run() {
                if (!running) return;

                // Use the block chosen during pre-scan, fall back to a fresh scan if null
                Material toApply = nextCursedBlock != null ? nextCursedBlock : scanAndPickBlock();
                // Cleared so the sidebar shows "Scanning..." again until the next cycle's
                // pre-scan.
                nextCursedBlock = null;

                if (toApply != null) {
                    curseMaterial(toApply);
                } else {
                    broadcast("&eScan found no valid blocks — skipping this cycle.");
                }

                // Seamlessly schedule the next cycle starting right now
                secondsUntilNext = intervalSeconds;
                scheduleNextCycle(intervalSeconds * 20L);
            }
        }.runTaskLater(plugin, delayTicks);
    }

    public void start() {
        // Guards against creating a second set of cycle and timer tasks.
        if (running) return;
        running = true;

        int delaySeconds    = plugin.getConfig().getInt("starting-delay-seconds", 10);
        // Only used in the start message; scanAndPickBlock reads the config itself.
        int scanRadius      = plugin.getConfig().getInt("scan-radius", 15);
        secondsUntilNext    = delaySeconds;

        broadcast("&c&l━━━━━━━━━━━━━━━━━━━━━━━━━━━");
        broadcast("&c&l  CURSED BLOCKS &r&7has started!");
        broadcast("&7  Scanning a &c" + scanRadius + " block &7radius around each player.");
        broadcast("&7  First curse in &c" + formatTime(delaySeconds));
        broadcast("&c&l━━━━━━━━━━━━━━━━━━━━━━━━━━━");

        // Kick off the first cycle and hand off from there seamlessly
        scheduleNextCycle(delaySeconds * 20L);

        // Starts after one second and ticks once per second. It stops decrementing at 0, so the
        // display holds at 0:00 if a cycle runs late.
        countdownTask = new BukkitRunnable() {
            @Override public void run() {
                // cancel() ends this timer from inside; stop also cancels it through
                // countdownTask.
                if (!running) { cancel(); return; }
                if (secondsUntilNext > 0) secondsUntilNext--;
                updateScoreboard();
            }
        }.runTaskTimer(plugin, 20L, 20L);

        // Runs every 4 ticks (5 times a second at 20 ticks per second) but stays idle until the
        // first curse sets currentCursedBlock.
        proximityTask = new BukkitRunnable() {
            @Override public void run() {
                if (!running || currentCursedBlock == null) return;
                for (Player p : Bukkit.getOnlinePlayers()) sendActionbar(p);
            }
        }.runTaskTimer(plugin, 0L, 4L);
    }

    public void stop(boolean announce) {
        if (!running) return;
        // Cleared before the tasks are cancelled, so any runnable already queued returns early on
        // its running check.
        running = false;
        currentCursedBlock = null;
        nextCursedBlock = null;
        lastScanCounts.clear();

        cancelCycleTasks();
        if (countdownTask != null) countdownTask.cancel();
        if (proximityTask != null) proximityTask.cancel();

        clearScoreboard();
        if (announce) broadcast("&7&lCursed Blocks &r&7has been stopped.");
    }

    private void cancelCycleTasks() {
        if (preScanTask != null)  { preScanTask.cancel();  preScanTask = null; }
        if (announceTask != null) { announceTask.cancel(); announceTask = null; }
        if (curseTask != null)    { curseTask.cancel();    curseTask = null; }
    }

    // Sets exactly what the next block will be, curses it shortly after and restarts the cycle from there.
    public void setNextBlock(Material mat) {
        if (!running) return;

        cancelCycleTasks();

        int intervalSeconds = plugin.getConfig().getInt("interval-seconds", 120);
        nextCursedBlock = mat;
        // Matches the 7 s curse delay scheduled below, so the sidebar counts down to the forced
        // curse.
        secondsUntilNext = PRE_SCAN_SECONDS;

        broadcast("&b&l» &r&7Next block has been set to &f" + formatMaterial(mat) + "&7. Cursing in &c" + PRE_SCAN_SECONDS + " seconds&7...");
        updateScoreboard();

        // Fires at (7 − 5) × 20 = 40 ticks, five seconds before the curse at 140 ticks. No
        // pre-scan task is created because the block is already fixed, so preScanTask stays null
        // until the next cycle.
        announceTask = new BukkitRunnable() {
            @Override public void run() {
                if (!running) return;
                announceIncoming(mat);
            }
        }.runTaskLater(plugin, (PRE_SCAN_SECONDS - ANNOUNCE_SECONDS) * 20L);

        curseTask = new BukkitRunnable() {
            @Override public void run() {
                if (!running) return;

                // Cleared before cursing so the sidebar refresh inside curseMaterial shows
                // "Scanning..." as the incoming block.
                nextCursedBlock = null;
                curseMaterial(mat);

                secondsUntilNext = intervalSeconds;
                scheduleNextCycle(intervalSeconds * 20L);
            }
        }.runTaskLater(plugin, PRE_SCAN_SECONDS * 20L);
    }

    // Applies whatever the next block would have been right now, and restarts the timer.
    public void skip() {
        if (!running) return;

        cancelCycleTasks();

        int intervalSeconds = plugin.getConfig().getInt("interval-seconds", 120);
        // Uses the block the pre-scan already picked if there is one; otherwise it scans
        // synchronously right now.
        Material toApply = nextCursedBlock != null ? nextCursedBlock : scanAndPickBlock();
        nextCursedBlock = null;

        if (toApply != null) {
            curseMaterial(toApply);
        } else {
            broadcast("&eScan found no valid blocks — nothing cursed.");
        }

        secondsUntilNext = intervalSeconds;
        scheduleNextCycle(intervalSeconds * 20L);
    }

    // Fires at ANNOUNCE_SECONDS before the change — warns players, block name only.
    private void announceIncoming(Material mat) {
        String name = formatMaterial(mat);
        for (Player p : Bukkit.getOnlinePlayers()) {
            // Title timings are in ticks: 5 to fade in, 60 to stay and 15 to fade out.
            p.sendTitle(
                ChatColor.YELLOW + "⚠ Incoming",
                ChatColor.WHITE + name + ChatColor.GRAY + " in " + ANNOUNCE_SECONDS + " seconds...",
                5, 60, 15
            );
            p.playSound(p.getLocation(), Sound.BLOCK_NOTE_BLOCK_PLING, 1f, 1.2f);
        }
        broadcast("&e&l⚠ &r&eChanging to &f" + name + " &ein &c" + ANNOUNCE_SECONDS + " seconds&e!");
    }

    // Fires at 0s — sets the cursed block and notifies all players.
    private void curseMaterial(Material mat) {
        // Kept only so that the broadcast can name the block that was replaced.
        Material previous = currentCursedBlock;
        currentCursedBlock = mat;

        String name = formatMaterial(mat);

        // Title for everyone visually showing the new block
        for (Player p : Bukkit.getOnlinePlayers()) {
            p.sendTitle(
                ChatColor.RED + "☠ " + ChatColor.WHITE + name.toUpperCase(),
                ChatColor.GRAY + "is now cursed",
                5, 70, 15
            );

            // Read once per player inside the loop. Sound.valueOf throws IllegalArgumentException
            // for an unknown name; this is caught, so only the sound is skipped and the title
            // still shows.
            String sound = plugin.getConfig().getString("change-sound", "BLOCK_BELL_USE");
            try {
                p.playSound(p.getLocation(), Sound.valueOf(sound), 1f, 0.6f);
            } catch (IllegalArgumentException ignored) {}
        }

        // Empty on the first curse, when there is no previous block.
        String prevText = previous != null ? "&8(was: " + formatMaterial(previous) + ")" : "";
        broadcast("&c&l☠ &r&c" + name + " &7is now cursed! " + prevText);

        updateScoreboard();
    }

    public void killPlayer(Player player, Material block) {
        // Does not check whether the block is cursed, so callers must do that, for instance
        // through isCursed. Offline, dead, creative and spectator players are left untouched.
        if (!player.isOnline() || player.isDead()) return;
        if (player.getGameMode() == GameMode.CREATIVE || player.getGameMode() == GameMode.SPECTATOR) return;

        player.setHealth(0);
        Bukkit.broadcastMessage(
            ChatColor.RED + player.getName() +
            ChatColor.GRAY + " forgot that " +
            ChatColor.WHITE + formatMaterial(block) +
            ChatColor.GRAY + " was cursed."
        );
    }

    private void updateScoreboard() {
        ScoreboardManager sbm = Bukkit.getScoreboardManager();
        for (Player p : Bukkit.getOnlinePlayers()) {
            // A fresh scoreboard is built for each player on every call, which replaces whatever
            // scoreboard the player had.
            Scoreboard sb = sbm.getNewScoreboard();
            Objective obj = sb.registerNewObjective("cb", "dummy",
                ChatColor.RED + "" + ChatColor.BOLD + "☠ CURSED BLOCKS");
            obj.setDisplaySlot(DisplaySlot.SIDEBAR);

            String currentLine = currentCursedBlock != null
                ? ChatColor.WHITE + "" + ChatColor.BOLD + formatMaterial(currentCursedBlock)
                : ChatColor.GRAY + "None yet";

            String incomingLine = nextCursedBlock != null
                ? ChatColor.YELLOW + "→ " + formatMaterial(nextCursedBlock)
                : ChatColor.DARK_GRAY + "Scanning...";

            // Shows secondsUntilNext through formatTime; for example, 125 becomes "Next: 2:05".
            String nextLine = ChatColor.GRAY + "Next: " + ChatColor.YELLOW + formatTime(secondsUntilNext);

            // Scores 7 down to 1 fix the top-to-bottom order of the sidebar.
            obj.getScore(ChatColor.DARK_GRAY + "─────────────").setScore(7);
            obj.getScore(ChatColor.GRAY + " Current:").setScore(6);
            obj.getScore(currentLine).setScore(5);
            // The trailing RESET makes this separator's text differ from the one at score 7.
            // Entries with identical text would be the same entry and show only once.
            obj.getScore(ChatColor.DARK_GRAY + "─────────────" + ChatColor.RESET).setScore(4);
            obj.getScore(ChatColor.GRAY + " Incoming:").setScore(3);
            obj.getScore(incomingLine).setScore(2);
            obj.getScore(nextLine).setScore(1);

            p.setScoreboard(sb);
        }
    }

    private void clearScoreboard() {
        ScoreboardManager sbm = Bukkit.getScoreboardManager();
        // One shared empty scoreboard replaces each player's sidebar.
        Scoreboard empty = sbm.getNewScoreboard();
        for (Player p : Bukkit.getOnlinePlayers()) p.setScoreboard(empty);
    }

    private void sendActionbar(Player p) {
        if (currentCursedBlock == null) return;

        // With the default radius 5, this checks 11³ = 1,331 blocks per player on every 4-tick
        // run.
        int radius = plugin.getConfig().getInt("proximity-radius", 5);
        boolean nearby = false;
        int closestDist = Integer.MAX_VALUE;
        Location loc = p.getLocation();

        // Scans the whole cube, so the distance shown is that of the closest match.
        for (int x = -radius; x <= radius; x++)
            for (int y = -radius; y <= radius; y++)
                for (int z = -radius; z <= radius; z++) {
                    Material type = loc.getWorld().getBlockAt(
                        loc.getBlockX() + x, loc.getBlockY() + y, loc.getBlockZ() + z
                    ).getType();
                    if (type == currentCursedBlock) {
                        // The distance is truncated to an int. For example, offset (1,1,1) gives
                        // √3 ≈ 1.73, which is shown as 1.
                        int dist = (int) Math.sqrt(x*x + y*y + z*z);
                        if (dist < closestDist) closestDist = dist;
                        nearby = true;
                    }
                }

        String bar;
        // A nearby cursed block takes priority over the incoming-change countdown, which shows
        // only in the last 5 seconds once a next block is known.
        if (nearby) {
            bar = ChatColor.RED + "⚠ " + ChatColor.WHITE + formatMaterial(currentCursedBlock)
                + ChatColor.RED + " is " + closestDist + " blocks away!";
        } else if (nextCursedBlock != null && secondsUntilNext <= ANNOUNCE_SECONDS) {
            bar = ChatColor.YELLOW + "⚠ Changing to " + ChatColor.WHITE + formatMaterial(nextCursedBlock)
                + ChatColor.YELLOW + " in " + secondsUntilNext + "s!";
        } else {
            bar = ChatColor.GRAY + "Cursed: " + ChatColor.RED + formatMaterial(currentCursedBlock)
                + ChatColor.DARK_GRAY + "  |  " + ChatColor.GRAY + "Next: "
                + ChatColor.YELLOW + formatTime(secondsUntilNext);
        }

        p.spigot().sendMessage(ChatMessageType.ACTION_BAR, new TextComponent(bar));
    }

    public boolean isCursed(Material mat) {
        // False whenever the game is stopped or nothing has been cursed yet.
        return running && currentCursedBlock != null && currentCursedBlock == mat;
    }

    private String formatMaterial(Material mat) {
        // Lowercases the enum name and capitalises each underscore-separated word, so OAK_LOG
        // becomes "Oak Log".
        String[] words = mat.name().toLowerCase().split("_");
        StringBuilder sb = new StringBuilder();
        for (String word : words) {
            if (sb.length() > 0) sb.append(" ");
            sb.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return sb.toString();
    }

    private String formatTime(int seconds) {
        // 125 seconds gives m = 2 and s = 5, formatted as "2:05".
        int m = seconds / 60, s = seconds % 60;
        return String.format("%d:%02d", m, s);
    }

    private void broadcast(String msg) {
        // Turns '&' colour codes into the section-sign codes used in chat.
        Bukkit.broadcastMessage(ChatColor.translateAlternateColorCodes('&', msg));
    }

    public boolean isRunning() { return running; }
    public Material getCurrentBlock() { return currentCursedBlock; }
    public Material getNextBlock() { return nextCursedBlock; }
    public int getSecondsUntilNext() { return secondsUntilNext; }
    /**
     * Returns the field itself: stop clears this map in place, and the next non-empty scan
     * replaces it with a new map.
     */
    public Map<Material, Integer> getLastScanCounts() { return lastScanCounts; }
    /**
     * Returns the static set itself, so any change made through it also changes what scans
     * exclude.
     */
    public Set<Material> getNeverCurse() { return NEVER_CURSE; }
}
