// Stand-in for the Paper API: only the members Velvotor calls.
package org.bukkit.event.player;

import java.util.Objects;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.*;

public class PlayerMoveEvent extends Event implements Cancellable {
    private final Player player;
    private final Location from;
    private Location to;
    private boolean cancelled;

    public PlayerMoveEvent(Player player, Location from, Location to) { this.player = player; this.from = from; this.to = to; }

    public final Player getPlayer() { return player; }
    public final Location getFrom() { return from; }
    public final Location getTo() { return to; }
    /**
     * Only rejects null; Bukkit also rejects a location whose world is null.
     */
    public final void setTo(Location to) { this.to = Objects.requireNonNull(to, "to"); }
    @Override public final boolean isCancelled() { return cancelled; }
    @Override public final void setCancelled(boolean cancel) { cancelled = cancel; }
}
