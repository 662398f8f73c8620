// Stand-in for the Paper API: only the members Velvotor calls.
package org.bukkit.event;

public interface Listener {}
