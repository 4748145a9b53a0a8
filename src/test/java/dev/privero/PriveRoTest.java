/*
 * Each test enables PriveRo in a fresh StandInServer rooted in a JUnit temporary folder,
 * optionally writing config.yml first. It then feeds console lines through run, which clears the
 * captured output and returns only what those lines printed. Printed lines read "[who] message"
 * with colour codes removed, so assertions tell the console, a player or the plugin's logger apart
 * by that prefix. Time moves only through tick lines, at 20 ticks a second: with FAST the first
 * curse falls on tick 160 and later ones every 400 ticks after it.
 */
package dev.privero;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/** Drives PriveRo as the stand-in server loads it from plugin.yml: players, typed commands, events and ticks. */
class PriveRoTest {
    /** First curse after 8 s (160 ticks), then every 20 s; a radius of 1 around y 5 finds only grass. */
    private static final String[] FAST = {"interval-seconds: 20", "starting-delay-seconds: 8", "scan-radius: 1"};
    /**
     * The console's copy of the death line; tests count it to tell how many deaths a run of lines
     * caused.
     */
    private static final String DEATH = "[console] Alex forgot that Grass Block was cursed.";

    /**
     * A new folder for each test method, so a config.yml written by one test never reaches
     * another.
     */
    @TempDir
    File dir;
    /**
     * Collects everything the server prints; run resets it, so each result holds only the output
     * of its own lines.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private StandInServer server;

    /** Enables PriveRo with these config.yml lines in its data folder, or with none there. */
    private void enable(String... config) throws Exception {
        // With no lines nothing is written here, and the first test checks that enabling creates
        // config.yml by itself.
        if (config.length > 0) {
            File file = new File(dir, "plugins/PriveRo/config.yml");
            // A new temporary folder has no plugins/PriveRo folders yet, and Files.write fails
            // without them.
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), List.of(config));
        }
        // The constructor also replaces the static server that Bukkit hands out, so at and Bukkit
        // calls reach this test's server.
        server = new StandInServer(dir, new PrintStream(out, true, StandardCharsets.UTF_8));
        // Loads plugin.yml and the plugin classes from the build's classes folder, so the project
        // must be compiled before the tests run.
        server.load(new File("target/classes"));
    }

    /** What the console lines print. */
    private String run(String... lines) {
        out.reset();
        for (String line : lines) server.handle(line);
        return out.toString(StandardCharsets.UTF_8);
    }

    /**
     * The limit -1 keeps trailing empty pieces, so n matches always give n + 1 pieces: "ab ab"
     * split on "ab" gives "", " " and "", and 3 − 1 = 2. Pattern.quote stops characters such as [
     * and ] in part from acting as a regex.
     */
    private static int count(String text, String part) { return text.split(Pattern.quote(part), -1).length - 1; }

    private static Material at(int x, int y, int z) {
        return Bukkit.getOnlinePlayers().iterator().next().getLocation().getWorld().getBlockAt(x, y, z).getType();
    }

    @Test
    void enablesFromPluginYmlAndDisablesSilently() throws Exception {
        enable();
        assertTrue(new File(dir, "plugins/PriveRo/config.yml").isFile());
        assertTrue(run("cb status").contains("[console] Game is not running."));
        assertTrue(run("/privero status").contains("[console] Game is not running."));

        run("join Alex 0 5 0", "cb start", "tick 20");
        // The game is still running when disable is called; out is cleared so that only
        // onDisable's output and the later show and ticks are checked.
        out.reset();
        server.disable();
        String disabled = out.toString(StandardCharsets.UTF_8) + run("show Alex", "tick 400");
        assertFalse(disabled.contains("stopped"));
        assertFalse(disabled.contains("sidebar"));
        assertFalse(disabled.contains("cursed"));
    }

    @Test
    void bareAndUnknownSubcommandsShowHelp() throws Exception {
        enable();
        assertTrue(run("cb").contains("[console] /cb set <block> — Force a specific block (7s delay)"));
        assertTrue(run("cb dance").contains("[console] /cb set <block> — Force a specific block (7s delay)"));
    }

    @Test
    void startAnnouncesAndCountsDownOnEverySidebar() throws Exception {
        enable(FAST);
        String started = run("join Alex 0 5 0", "join Bob 9 5 9", "cb start");
        assertTrue(started.contains("[Bob]   CURSED BLOCKS has started!"));
        assertTrue(started.contains("[console]   First curse in 0:08"));
        assertTrue(started.contains("[console] ✔ Cursed Blocks started."));
        // One second (20 ticks) of the 8 s delay has passed, so 7 s remain, shown as 0:07 on each
        // player's sidebar.
        String shown = run("tick 20", "show Alex", "show Bob");
        assertTrue(shown.contains("[Alex] sidebar: Next: 0:07"));
        assertTrue(shown.contains("[Bob] sidebar: Next: 0:07"));
        assertTrue(run("cb start").contains("[console] Game is already running."));
    }

    @Test
    void curseCyclePicksAScannedBlockAndRepeatsEachInterval() throws Exception {
        enable(FAST);
        String announced = run("join Alex 0 5 0", "cb start", "tick 60");
        // At tick 60 (3 s) the warning says 5 seconds, which points at the curse on tick 160 (8
        // s).
        assertTrue(announced.contains("[Alex] title: ⚠ Incoming / Grass Block in 5 seconds..."));
        assertTrue(announced.contains("[Alex] sound: BLOCK_NOTE_BLOCK_PLING"));
        // Ticks 61 to 159 must print nothing, so the curse lands exactly on tick 160.
        assertEquals("", run("tick 99"));
        String cursed = run("tick 1");
        assertTrue(cursed.contains("[Alex] title: ☠ GRASS BLOCK / is now cursed"));
        assertTrue(cursed.contains("[Alex] sound: BLOCK_BELL_USE"));
        assertTrue(cursed.contains("[console] ☠ Grass Block is now cursed!"));
        // Air around the player is never counted.
        assertTrue(run("cb list").contains("Total unique block types found: 1"));

        // Tick 560 is 160 + 400, the next 20 s interval; grass is the only scanned type, so it is
        // picked again and named as the previous block too.
        assertTrue(run("tick 400").contains("[console] ☠ Grass Block is now cursed! (was: Grass Block)"));
        // Spectators are not scanned, so nothing is left to pick.
        assertTrue(run("gamemode Alex spectator", "tick 400")
                .contains("[console] Scan found no valid blocks — skipping this cycle."));
    }

    @Test
    void actionBarGivesTheClosestCursedBlock() throws Exception {
        enable(FAST);
        // cb set curses after 7 s (140 ticks), so tick 150 is past it; stone at -4 2 0 seen from 0
        // 5 0 is sqrt(4² + 3²) = 5 blocks away.
        assertTrue(run("join Alex 0 5 0", "setblock -4 2 0 stone", "cb start", "cb set stone", "tick 150")
                .contains("[Alex] actionbar: ⚠ Stone is 5 blocks away!"));
        assertTrue(run("setblock 0 4 0 stone", "tick 4").contains("[Alex] actionbar: ⚠ Stone is 1 blocks away!"));
    }

    @Test
    void touchingTheCursedBlockKillsSurvivalPlayers() throws Exception {
        enable(FAST);
        // After tick 160 grass is cursed; the grass at 2 6 0 is what Alex stands in on the last
        // move.
        run("join Alex 0 5 0", "cb start", "tick 160", "setblock 2 6 0 grass_block");
        for (String touch : List.of("break Alex 3 4 0", "place Alex 4 5 0 stone", "click Alex 5 4 0",
                "move Alex 1 5 0", "move Alex 2 6 0")) {
            // Breaking, placing against, clicking, standing on and standing in grass must each
            // kill Alex; respawn restores health before the next touch.
            assertTrue(run(touch, "show Alex", "respawn Alex").contains(DEATH), touch);
        }
        // The break was cancelled, so the grass stays.
        assertEquals(Material.GRASS_BLOCK, at(3, 4, 0));
        // The place against the grass below was cancelled, so the spot stays air.
        assertEquals(Material.AIR, at(4, 5, 0));
        // A player is not killed twice: two clicks before a respawn give only one death line.
        assertEquals(1, count(run("click Alex 5 4 0", "click Alex 5 4 0", "respawn Alex"), DEATH));

        // Creative and spectator players touch cursed grass without dying.
        assertFalse(run("gamemode Alex creative", "move Alex 1 5 0", "gamemode Alex spectator", "move Alex 0 5 0")
                .contains("forgot"));
        // Once the game is stopped, even a survival player survives the touch.
        assertFalse(run("gamemode Alex survival", "cb stop", "move Alex 1 5 0").contains("forgot"));
    }

    @Test
    void stopClearsSidebarsAndAnnounces() throws Exception {
        enable(FAST);
        String stopped = run("join Alex 0 5 0", "cb start", "tick 20", "cb stop", "show Alex");
        assertTrue(stopped.contains("[Alex] Cursed Blocks has been stopped."));
        assertTrue(stopped.contains("[console] ✔ Cursed Blocks stopped."));
        // Nothing after the stop message may be a sidebar line, so show prints no sidebar once the
        // game has stopped.
        assertFalse(stopped.substring(stopped.indexOf("stopped")).contains("sidebar"));
        // No task is left after stop: 400 ticks print nothing.
        assertEquals("", run("tick 400"));
        assertTrue(run("cb stop").contains("[console] Game is not running."));
    }

    @Test
    void skipCursesAtOnceAndRestartsTheInterval() throws Exception {
        enable(FAST);
        // skip at tick 20 curses at once and restarts the 400-tick interval, so the next curse is
        // due on tick 420, not 160.
        assertTrue(run("join Alex 0 5 0", "cb start", "tick 20", "cb skip")
                .contains("[console] ☠ Grass Block is now cursed!"));
        // Ticks 21 to 419 stay silent; the next tick, 420, brings the curse.
        assertFalse(run("tick 399").contains("now cursed"));
        assertTrue(run("tick 1").contains("(was: Grass Block)"));
    }

    @Test
    void setCursesTheChosenBlockSevenSecondsLater() throws Exception {
        enable(FAST);
        // Set on tick 0, 7 s is 140 ticks; the warning at tick 40 says 5 seconds and the curse
        // comes exactly on tick 140.
        assertTrue(run("join Alex 0 5 0", "cb start", "cb set stone")
                .contains("[console] » Next block has been set to Stone. Cursing in 7 seconds..."));
        assertTrue(run("tick 40").contains("[Alex] title: ⚠ Incoming / Stone in 5 seconds..."));
        assertEquals("", run("tick 99"));
        assertTrue(run("tick 1").contains("[console] ☠ Stone is now cursed!"));

        assertTrue(run("cb set").contains("Usage: /cb set <block>"));
        assertTrue(run("cb set nothing").contains("Unknown block: nothing"));
        // DIAMOND is a material but not a block, so it is refused like an unknown name; bedrock is
        // a block the game refuses to curse.
        assertTrue(run("cb set diamond").contains("Unknown block: diamond"));
        assertTrue(run("cb set bedrock").contains("BEDROCK cannot be cursed."));
    }

    @Test
    void statusShowsBlockCountdownAndRadius() throws Exception {
        enable(FAST);
        String status = run("join Alex 0 5 0", "cb start", "cb skip", "cb status");
        assertTrue(status.contains("[console] Current block : GRASS_BLOCK"));
        // skip has just restarted the interval, so the full 20 s remains.
        assertTrue(status.contains("[console] Next scan in  : 20s"));
        assertTrue(status.contains("[console] Scan radius   : 1 blocks around each player"));
    }

    @Test
    void listRanksTheLastScanAndMarksTheCurrentBlock() throws Exception {
        enable(FAST);
        assertTrue(run("cb list").contains("No scan data yet"));
        String list = run("join Alex 0 5 0", "setblock 1 5 0 stone", "setblock 1 6 0 stone",
                "cb start", "tick 20", "cb set stone", "tick 140", "cb list");
        // Radius 1 spans x and z from -1 to 1, so the grass layer under the player gives 3 × 3 = 9
        // blocks and the two placed stones give 2, ranked by count.
        assertTrue(list.contains("[console]   1. GRASS_BLOCK (9 blocks)"));
        assertTrue(list.contains("[console] ► 2. STONE (2 blocks)"));
        assertTrue(list.contains("[console] Total unique block types found: 2"));
    }

    @Test
    void reloadReadsTheChangedConfig() throws Exception {
        enable(FAST);
        run("cb start");
        // The file now holds only scan-radius, written while the game runs.
        Files.writeString(new File(dir, "plugins/PriveRo/config.yml").toPath(), "scan-radius: 7\n");
        String reloaded = run("cb reload", "cb status");
        assertTrue(reloaded.contains("Note: Stop the game first for interval/radius changes to take effect."));
        assertTrue(reloaded.contains("[console] ✔ Config reloaded."));
        // status shows the reloaded radius at once, while the note warns that the running game
        // needs a stop first.
        assertTrue(reloaded.contains("Scan radius   : 7 blocks"));
    }

    @Test
    void tabCompletesSubcommandsAndCursableBlocks() throws Exception {
        enable();
        // Prefixes are matched without regard to case, so StA gives both start and status.
        assertTrue(run("tab cb StA").contains("tab: [start, status]"));
        assertTrue(run("tab cb set G").contains("tab: [grass_block, gravel]"));
        // A trailing space makes an empty last word, which matches every cursable block, listed in
        // this order.
        assertTrue(run("tab cb set ").contains("tab: [stone, dirt, grass_block, sand, gravel, oak_log]"));
    }

    @Test
    void onlyOpsMayChangeTheGame() throws Exception {
        enable(FAST);
        String refused = run("join Bob 0 5 0", "as Bob cb start", "as Bob cb stop", "as Bob cb skip",
                "as Bob cb set stone", "as Bob cb reload");
        assertEquals(5, count(refused, "[Bob] You don't have permission to do that."));
        String allowed = run("as Bob cb status", "as Bob cb list", "as Bob cb");
        assertTrue(allowed.contains("[Bob] Game is not running."));
        assertTrue(allowed.contains("[Bob] No scan data yet"));
        assertTrue(allowed.contains("[Bob] ─── PriveRo Commands ───"));
        assertTrue(run("op Bob", "as Bob cb start").contains("[Bob] ✔ Cursed Blocks started."));
    }
}
