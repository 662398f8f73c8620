// Stand-in for the Paper API: only the members Velvotor calls.
package org.bukkit;

/**
 * Unlike Bukkit's Location, equals and hashCode are not overridden, so two locations at the same
 * spot compare unequal here.
 */
public final class Location {
    private final World world;
    private double x, y, z;
    private float yaw, pitch;

    public Location(World world, double x, double y, double z) { this(world, x, y, z, 0F, 0F); }

    public Location(World world, double x, double y, double z, float yaw, float pitch) {
        this.world = world; this.x = x; this.y = y; this.z = z; this.yaw = yaw; this.pitch = pitch;
    }

    public World getWorld() { return world; }
    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public float getYaw() { return yaw; }
    public float getPitch() { return pitch; }
    public void setX(double x) { this.x = x; }
    public void setY(double y) { this.y = y; }
    public void setZ(double z) { this.z = z; }
    public void setYaw(float yaw) { this.yaw = yaw; }
    public void setPitch(float pitch) { this.pitch = pitch; }
    @Override public Location clone() { return new Location(world, x, y, z, yaw, pitch); }

    public double distanceSquared(Location o) {
        if (o == null || world == null || o.world == null) throw new IllegalArgumentException("Cannot measure distance to a null location or world");
        if (world != o.world) throw new IllegalArgumentException("Cannot measure distance between " + world.getName() + " and " + o.world.getName());
        return (x - o.x) * (x - o.x) + (y - o.y) * (y - o.y) + (z - o.z) * (z - o.z);
    }
}
