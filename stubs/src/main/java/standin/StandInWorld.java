// Stand-in for a Minecraft world: flat ground (bedrock at y 0, dirt 1 to 3, grass at 4, air elsewhere)
// plus the blocks that were set.
package standin;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;

final class StandInWorld implements World {
    private final Map<StandInBlock, Material> changed = new HashMap<>();

    record StandInBlock(StandInWorld world, int x, int y, int z) implements Block {
        @Override
        public Material getType() {
            Material flat = y == 0 ? Material.BEDROCK : y > 0 && y < 4 ? Material.DIRT
                    : y == 4 ? Material.GRASS_BLOCK : Material.AIR;
            return world.changed.getOrDefault(this, flat);
        }
    }

    @Override
    public StandInBlock getBlockAt(int x, int y, int z) { return new StandInBlock(this, x, y, z); }

    void set(StandInBlock block, Material type) { changed.put(block, type); }
}
