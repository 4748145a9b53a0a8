package dev.privero;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerMoveEvent;

/**
 * Listens for Bukkit events and reacts when players touch cursed blocks.
 *
 * Detection covers:
 *  - Walking onto a cursed block  (PlayerMoveEvent — below feet + inside feet block)
 *  - Breaking the cursed block    (BlockBreakEvent)
 *  - Placing against cursed block (BlockPlaceEvent — blockAgainst check)
 *  - Clicking the cursed block    (PlayerInteractEvent)
 */
public class EventListener implements Listener {

    private final GameManager manager;

    public EventListener(GameManager manager) {
        this.manager = manager;
    }

    // ─────────────────────────────────────────────────
    // Walking / standing on the block
    // ─────────────────────────────────────────────────

    @EventHandler(priority = EventPriority.HIGH)
    public void onPlayerMove(PlayerMoveEvent e) {
        // Every handler returns here first when no game is running, so blocks are harmless between
        // games.
        if (!manager.isRunning()) return;

        // Only check if the player actually moved to a new block
        if (e.getTo() == null) return;
        // Head turns and movement within one block skip the checks. Only a change of block
        // coordinates counts.
        if (e.getFrom().getBlockX() == e.getTo().getBlockX()
                && e.getFrom().getBlockY() == e.getTo().getBlockY()
                && e.getFrom().getBlockZ() == e.getTo().getBlockZ()) return;

        Player player = e.getPlayer();

        // Check block the player is standing on (one below feet level)
        Block below = player.getLocation().subtract(0, 1, 0).getBlock();
        // Check block at feet level
        Block inside = player.getLocation().getBlock();

        // The block underfoot is checked first. When both are cursed, the death names the block
        // below, and at most one kill happens per move.
        if (manager.isCursed(below.getType())) {
            manager.killPlayer(player, below.getType());
        } else if (manager.isCursed(inside.getType())) {
            manager.killPlayer(player, inside.getType());
        }
    }

    // ─────────────────────────────────────────────────
    // Breaking the block
    // ─────────────────────────────────────────────────

    @EventHandler(priority = EventPriority.HIGH)
    public void onBlockBreak(BlockBreakEvent e) {
        // HIGH priority without ignoreCancelled means this runs after normal-priority listeners,
        // even for events they already cancelled.
        if (!manager.isRunning()) return;

        if (manager.isCursed(e.getBlock().getType())) {
            // The break is cancelled so the block stays in the world and remains a hazard.
            e.setCancelled(true); // prevent actual block loss
            manager.killPlayer(e.getPlayer(), e.getBlock().getType());
        }
    }

    // ─────────────────────────────────────────────────
    // Placing a block against the cursed block
    // ─────────────────────────────────────────────────

    @EventHandler(priority = EventPriority.HIGH)
    public void onBlockPlace(BlockPlaceEvent e) {
        if (!manager.isRunning()) return;

        Block against = e.getBlockAgainst();
        if (manager.isCursed(against.getType())) {
            // The new block is not placed. Only the block clicked against decides, never the type
            // being placed.
            e.setCancelled(true);
            manager.killPlayer(e.getPlayer(), against.getType());
        }
    }

    // ─────────────────────────────────────────────────
    // Clicking the block
    // ─────────────────────────────────────────────────

    @EventHandler(priority = EventPriority.HIGH)
    public void onPlayerInteract(PlayerInteractEvent e) {
        if (!manager.isRunning()) return;
        // Clicks on air carry no block.
        if (e.getClickedBlock() == null) return;

        // Left and right clicks both count. A left click that starts breaking a cursed block
        // arrives here before any BlockBreakEvent.
        if (manager.isCursed(e.getClickedBlock().getType())) {
            // The interaction is not cancelled, but the player is still punished
            manager.killPlayer(e.getPlayer(), e.getClickedBlock().getType());
        }
    }
}
