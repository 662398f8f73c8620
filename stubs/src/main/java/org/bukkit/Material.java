// Stand-in for the Paper API: only the members Velvotor calls.
package org.bukkit;

public enum Material { AIR, STONE, DIRT, GLASS, WOODEN_AXE }
