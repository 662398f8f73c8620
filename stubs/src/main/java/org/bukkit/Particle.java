// Stand-in for the Paper API: only the members Velvotor calls.
package org.bukkit;

public enum Particle { END_ROD, FLAME, CLOUD }
