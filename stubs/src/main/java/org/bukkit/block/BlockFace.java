// Stand-in for the Paper API: only the members Velvotor calls.
package org.bukkit.block;

public enum BlockFace { NORTH, EAST, SOUTH, WEST, UP, DOWN }
