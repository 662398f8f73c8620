// Stand-in for the Paper API: only the members Velvotor calls.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.World;

/**
 * An interface in Bukkit; here just world and coordinates.
 */
public final class Block {
    private final World world;
    private final int x, y, z;

    public Block(World world, int x, int y, int z) { this.world = world; this.x = x; this.y = y; this.z = z; }

    public int getX() { return x; }
    public int getY() { return y; }
    public int getZ() { return z; }
    public World getWorld() { return world; }
    public Location getLocation() { return new Location(world, x, y, z); }
}
