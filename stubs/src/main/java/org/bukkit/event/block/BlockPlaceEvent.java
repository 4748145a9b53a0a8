// Stand-in for the server API: a player places a block against another; cancelled, nothing is placed.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;

public class BlockPlaceEvent extends Event {
    private final Block against;

    public BlockPlaceEvent(Block against, Player player) {
        super(player);
        this.against = against;
    }

    public Block getBlockAgainst() { return against; }
}
