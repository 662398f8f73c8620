// Stand-in for the Paper API: only the members Velvotor calls.
package org.bukkit;

public final class Chunk {
    Chunk() {}

    public boolean load() { return true; }
}
