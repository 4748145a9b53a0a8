// Stand-in for the server API: a player clicks, on a block or on air (no block).
package org.bukkit.event.player;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;

public class PlayerInteractEvent extends Event {
    private final Block clicked;

    public PlayerInteractEvent(Player player, Block clicked) {
        super(player);
        this.clicked = clicked;
    }

    public Block getClickedBlock() { return clicked; }
}
