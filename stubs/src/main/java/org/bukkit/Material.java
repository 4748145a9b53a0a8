// Stand-in for the server API: the materials the plugin names, a few ordinary blocks and one item.
package org.bukkit;

public enum Material {
    AIR, CAVE_AIR, VOID_AIR, BEDROCK, BARRIER, LIGHT, COMMAND_BLOCK, CHAIN_COMMAND_BLOCK,
    REPEATING_COMMAND_BLOCK, STRUCTURE_BLOCK, STRUCTURE_VOID,
    STONE, DIRT, GRASS_BLOCK, SAND, GRAVEL, OAK_LOG,
    DIAMOND(false);

    private final boolean block;

    Material() { this(true); }

    Material(boolean block) { this.block = block; }

    public boolean isBlock() { return block; }

    /** The material of that exact name, or null. */
    public static Material getMaterial(String name) {
        for (Material m : values()) if (m.name().equals(name)) return m;
        return null;
    }
}
