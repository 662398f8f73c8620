// Stand-in for the Paper API: only the members Velvotor calls.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;

public interface Entity {
    UUID getUniqueId();
    void remove();
    World getWorld();
    Location getLocation();
}
