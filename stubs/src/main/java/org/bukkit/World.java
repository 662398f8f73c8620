// Stand-in for the Paper API: only the members Velvotor calls.
package org.bukkit;

import org.bukkit.block.Block;

public final class World {
    private final String name;
    private final NamespacedKey key;
    private final int minHeight, maxHeight;

    public World(String name, NamespacedKey key, int minHeight, int maxHeight) {
        this.name = name; this.key = key; this.minHeight = minHeight; this.maxHeight = maxHeight;
    }

    public String getName() { return name; }
    public NamespacedKey getKey() { return key; }
    public int getMinHeight() { return minHeight; }
    public int getMaxHeight() { return maxHeight; }
    /**
     * The coordinates are ignored: every call returns a fresh, identical Chunk.
     */
    public Chunk getChunkAt(int x, int z) { return new Chunk(); }
    public Block getBlockAt(int x, int y, int z) { return new Block(this, x, y, z); }
}
