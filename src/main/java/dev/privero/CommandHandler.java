/*
 * Turns the plugin's command arguments into calls on the shared GameManager and supplies tab
 * suggestions for them. onCommand lowercases the first argument and picks a subcommand branch.
 * Each branch checks the sender's permission node and whether a game is running, then calls start,
 * stop, skip or setNextBlock, reads manager state for status and list, or reloads the plugin
 * config. onTabComplete offers subcommand names for the first argument and block names for set,
 * filtered by the same never-curse set that set rejects. A missing or unknown subcommand shows the
 * help list instead.
 */
package dev.privero;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;

/**
 * Handles all /cb and /privero commands and tab completion.
 *
 * Commands:
 *   /cb start
 *   /cb stop
 *   /cb skip
 *   /cb set <block>
 *   /cb status
 *   /cb list
 *   /cb reload
 */
public class CommandHandler implements CommandExecutor, TabCompleter {

    private final PriveRo plugin;
    private final GameManager  manager;

    /**
     * The order here is the order of first-argument suggestions, so typing "s" yields start, stop,
     * skip, set, status in that order.
     */
    private static final List<String> SUBCOMMANDS = Arrays.asList(
            "start", "stop", "skip", "set", "status", "list", "reload"
    );

    /**
     * Both references are kept for the handler's lifetime; the plugin is used only to read and
     * reload its config.
     */
    public CommandHandler(PriveRo plugin, GameManager manager) {
        this.plugin  = plugin;
        this.manager = manager;
    }

    // ─────────────────────────────────────────────────
    // Command execution
    // ─────────────────────────────────────────────────

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        // A bare command with no subcommand shows help rather than failing.
        if (args.length == 0) {
            sendHelp(sender);
            return true;
        }

        // Lowercasing makes subcommands case-insensitive, so "/cb START" runs the start branch.
        switch (args[0].toLowerCase()) {

            // ── /cb start ──────────────────────────────
            case "start" -> {
                if (!sender.hasPermission("privero.start")) { noPerms(sender); return true; }
                // Start is refused while a game is already running, so this command never calls
                // start on a running game.
                if (manager.isRunning()) {
                    sender.sendMessage(ChatColor.YELLOW + "Game is already running.");
                    return true;
                }
                manager.start();
                sender.sendMessage(ChatColor.GREEN + "✔ Cursed Blocks started.");
            }

            // ── /cb stop ───────────────────────────────
            case "stop" -> {
                if (!sender.hasPermission("privero.stop")) { noPerms(sender); return true; }
                if (!manager.isRunning()) {
                    sender.sendMessage(ChatColor.YELLOW + "Game is not running.");
                    return true;
                }
                manager.stop(true);
                sender.sendMessage(ChatColor.GREEN + "✔ Cursed Blocks stopped.");
            }

            // ── /cb skip ───────────────────────────────
            case "skip" -> {
                if (!sender.hasPermission("privero.skip")) { noPerms(sender); return true; }
                if (!manager.isRunning()) {
                    sender.sendMessage(ChatColor.YELLOW + "Game is not running.");
                    return true;
                }
                manager.skip();
                sender.sendMessage(ChatColor.GREEN + "✔ Rescanned and skipped to next block.");
            }

            // ── /cb set <block> ────────────────────────
            case "set" -> {
                if (!sender.hasPermission("privero.set")) { noPerms(sender); return true; }
                if (!manager.isRunning()) {
                    sender.sendMessage(ChatColor.YELLOW + "Game is not running.");
                    return true;
                }
                if (args.length < 2) {
                    sender.sendMessage(ChatColor.RED + "Usage: /cb set <block>");
                    return true;
                }
                // The name is uppercased to match Material constant names, so the lowercase names
                // offered by tab completion resolve: "stone" becomes STONE. getMaterial returns
                // null for names it does not know.
                Material mat = Material.getMaterial(args[1].toUpperCase());
                // isBlock rejects item-only materials, so a real item name such as DIAMOND is
                // still reported as an unknown block.
                if (mat == null || !mat.isBlock()) {
                    sender.sendMessage(ChatColor.RED + "Unknown block: " + args[1]);
                    return true;
                }
                // This is the same set tab completion filters out, so every suggested name passes
                // this check.
                if (manager.getNeverCurse().contains(mat)) {
                    sender.sendMessage(ChatColor.RED + mat.name() + " cannot be cursed.");
                    return true;
                }
                manager.setNextBlock(mat);
                sender.sendMessage(ChatColor.GREEN + "✔ Set next block to " +
                        ChatColor.WHITE + mat.name() +
                        ChatColor.GREEN + ". Cursing in 7 seconds.");
            }

            // ── /cb status ─────────────────────────────
            case "status" -> {
                if (!manager.isRunning()) {
                    sender.sendMessage(ChatColor.GRAY + "Game is not running.");
                    return true;
                }
                Material current = manager.getCurrentBlock();
                String blockName = current != null ? current.name() : "None";
                // The radius is read fresh from config each time, with a default of 15. After a
                // reload, this line shows the new value even while a running game may still use
                // the old one, as the reload note warns.
                int scanRadius   = plugin.getConfig().getInt("scan-radius", 15);

                sender.sendMessage(ChatColor.RED   + "─── Cursed Blocks Status ───");
                sender.sendMessage(ChatColor.GRAY  + "Current block : " + ChatColor.WHITE  + blockName);
                sender.sendMessage(ChatColor.GRAY  + "Next scan in  : " + ChatColor.YELLOW
                                                   + manager.getSecondsUntilNext() + "s");
                sender.sendMessage(ChatColor.GRAY  + "Scan radius   : " + ChatColor.WHITE
                                                   + scanRadius + " blocks around each player");
            }

            // ── /cb list ───────────────────────────────
            case "list" -> {
                // An empty map means no scan has been recorded yet. This branch reads the map
                // whether or not a game is running.
                Map<Material, Integer> counts = manager.getLastScanCounts();
                if (counts.isEmpty()) {
                    sender.sendMessage(ChatColor.YELLOW
                            + "No scan data yet — wait for the first curse to trigger.");
                    return true;
                }
                sender.sendMessage(ChatColor.RED + "─── Last Scan Results (top 10) ───");
                int rank = 1;
                // Ranks follow the map's iteration order and stop after ten entries. The list is
                // therefore a top ten by count only if getLastScanCounts returns entries in that
                // order; the total printed afterwards still counts every entry.
                for (Map.Entry<Material, Integer> entry : counts.entrySet()) {
                    if (rank > 10) break;
                    // Material constants are enum singletons, so identity comparison is enough to
                    // mark the current cursed block with a red arrow.
                    boolean isCurrent = entry.getKey() == manager.getCurrentBlock();
                    String prefix = isCurrent
                            ? ChatColor.RED   + "► "
                            : ChatColor.DARK_GRAY + "  ";
                    sender.sendMessage(prefix
                            + ChatColor.GRAY  + rank + ". "
                            + (isCurrent ? ChatColor.RED : ChatColor.WHITE) + entry.getKey().name()
                            + ChatColor.DARK_GRAY + " (" + entry.getValue() + " blocks)");
                    rank++;
                }
                sender.sendMessage(ChatColor.DARK_GRAY
                        + "Total unique block types found: " + counts.size());
            }

            // ── /cb reload ─────────────────────────────
            case "reload" -> {
                if (!sender.hasPermission("privero.reload")) { noPerms(sender); return true; }
                // The config is reloaded even while a game runs; the message only warns that some
                // values need a stop to take effect.
                if (manager.isRunning()) {
                    sender.sendMessage(ChatColor.YELLOW +
                            "Note: Stop the game first for interval/radius changes to take effect.");
                }
                plugin.reloadConfig();
                sender.sendMessage(ChatColor.GREEN + "✔ Config reloaded.");
            }

            // ── Unknown subcommand ─────────────────────
            default -> sendHelp(sender);
        }

        // Every branch, including the default, ends up returning true, so Bukkit never prints its
        // own usage text for this command.
        return true;
    }

    // ─────────────────────────────────────────────────
    // Tab completion
    // ─────────────────────────────────────────────────

    @Override
    public List<String> onTabComplete(CommandSender sender, Command cmd, String label, String[] args) {

        // Suggest subcommands for the first argument
        if (args.length == 1) {
            // Matching is a case-insensitive prefix test; an empty first argument matches all
            // seven subcommands.
            List<String> completions = new ArrayList<>();
            for (String sub : SUBCOMMANDS) {
                if (sub.startsWith(args[0].toLowerCase())) {
                    completions.add(sub);
                }
            }
            return completions;
        }

        // Suggest block names for /cb set <block>
        if (args.length == 2 && args[0].equalsIgnoreCase("set")) {
            // The input is uppercased so prefix matching against constant names works. "dia"
            // matches every block constant starting with DIA, and an empty argument lists every
            // eligible block.
            String input = args[1].toUpperCase();
            List<String> completions = new ArrayList<>();
            for (Material m : Material.values()) {
                if (m.isBlock()
                        && !manager.getNeverCurse().contains(m)
                        && m.name().startsWith(input)) {
                    // Suggestions are sent in lowercase, and onCommand uppercases them back before
                    // lookup.
                    completions.add(m.name().toLowerCase());
                }
            }
            return completions;
        }

        // A third or later argument, or a second argument after anything other than set, gets no
        // suggestions.
        return Collections.emptyList();
    }

    // ─────────────────────────────────────────────────
    // Helpers
    // ─────────────────────────────────────────────────

    private void sendHelp(CommandSender sender) {
        // These lines mirror the subcommands in SUBCOMMANDS. The "7s delay" wording, like the set
        // confirmation, is fixed text here.
        sender.sendMessage(ChatColor.RED   + "─── PriveRo Commands ───");
        sender.sendMessage(ChatColor.GRAY  + "/cb start       " + ChatColor.WHITE + "— Start the game");
        sender.sendMessage(ChatColor.GRAY  + "/cb stop        " + ChatColor.WHITE + "— Stop the game");
        sender.sendMessage(ChatColor.GRAY  + "/cb skip        " + ChatColor.WHITE + "— Rescan and skip to next block");
        sender.sendMessage(ChatColor.GRAY  + "/cb set <block> " + ChatColor.WHITE + "— Force a specific block (7s delay)");
        sender.sendMessage(ChatColor.GRAY  + "/cb status      " + ChatColor.WHITE + "— Show current status");
        sender.sendMessage(ChatColor.GRAY  + "/cb list        " + ChatColor.WHITE + "— Show top 10 from last scan");
        sender.sendMessage(ChatColor.GRAY  + "/cb reload      " + ChatColor.WHITE + "— Reload config");
    }

    /**
     * This shared message is sent by every permission check in onCommand.
     */
    private void noPerms(CommandSender sender) {
        sender.sendMessage(ChatColor.RED + "You don't have permission to do that.");
    }
}
