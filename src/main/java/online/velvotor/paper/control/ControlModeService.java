/*
 * Tracks which players are in browser control mode and holds them in place while they are in it.
 * The server asks a client to start with START or to stop with STOP, but it marks a player active
 * only when that client answers ACTIVE. While a player is active, the move handler cancels changes
 * of position but lets head rotation through. Players leave the active set on STOP from the
 * client, on forceDeactivate or on quitting.
 */
package online.velvotor.paper.control;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import online.velvotor.protocol.ControlModeAction;
import online.velvotor.protocol.ControlModeWireCodec;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.messaging.PluginMessageListener;
import org.jetbrains.annotations.NotNull;

public final class ControlModeService implements Listener, PluginMessageListener {
    private final JavaPlugin plugin;
    /**
     * Holds UUIDs, so a player who rejoins counts as a new, inactive player.
     */
    private final Set<UUID> activePlayers = new HashSet<>();

    public ControlModeService(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Only sends the request; isActive stays false until the client answers ACTIVE through
     * onPluginMessageReceived.
     */
    public void activate(Player player) {
        player.sendPluginMessage(plugin, "velvotor:control_mode", ControlModeWireCodec.encode(ControlModeAction.START));
    }

    public boolean isActive(Player player) {
        return activePlayers.contains(player.getUniqueId());
    }

    /**
     * The chat notice is sent only when the player was actually active, so repeated calls produce
     * at most one message.
     */
    public void deactivate(Player player, boolean notify) {
        if (activePlayers.remove(player.getUniqueId()) && notify) {
            player.sendMessage(Component.text("Browser-Bedienmodus beendet.", NamedTextColor.YELLOW));
        }
    }

    /**
     * Tells the client to leave the mode first, then removes the player on the server side without
     * waiting for a reply.
     */
    public void forceDeactivate(Player player, boolean notify) {
        player.sendPluginMessage(plugin, "velvotor:control_mode", ControlModeWireCodec.encode(ControlModeAction.STOP));
        deactivate(player, notify);
    }

    @EventHandler
    public void onMove(PlayerMoveEvent event) {
        // Teleports are subclasses of move events and are left alone, so plugins and commands can
        // still move a player who is in control mode.
        if (!activePlayers.contains(event.getPlayer().getUniqueId()) || event instanceof PlayerTeleportEvent) return;
        Location from = event.getFrom();
        Location to = event.getTo();
        // A move where only yaw or pitch changed passes unchanged, which keeps mouse look free.
        if (from.getX() == to.getX() && from.getY() == to.getY() && from.getZ() == to.getZ()) return;
        // The target location is reused with its coordinates reset to the start point, so its yaw
        // and pitch, the new look direction, are kept.
        to.setX(from.getX());
        to.setY(from.getY());
        to.setZ(from.getZ());
        event.setTo(to);
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        activePlayers.remove(event.getPlayer().getUniqueId());
    }

    @Override
    public void onPluginMessageReceived(@NotNull String channel, @NotNull Player player, byte @NotNull [] message) {
        if (!"velvotor:control_mode".equals(channel)) return;
        try {
            ControlModeAction action = ControlModeWireCodec.decode(message);
            // Only ACTIVE and STOP change state; any other decoded action, such as START arriving
            // from a client, is ignored.
            if (action == ControlModeAction.ACTIVE) {
                activePlayers.add(player.getUniqueId());
                player.sendMessage(Component.text(
                        "Browser-Bedienmodus aktiv: Bewegung gesperrt, Mausblick frei.", NamedTextColor.GREEN));
            } else if (action == ControlModeAction.STOP) {
                deactivate(player, true);
            }
        } catch (IllegalArgumentException exception) {
            plugin.getLogger().warning("Rejected control mode packet from " + player.getName());
        }
    }
}
