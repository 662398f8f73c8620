/*
 * Relays browser actions from one client to the other players viewing the same display. An
 * incoming packet is decoded and checked against the sender's current display and control rights,
 * then checked for content. It is then re-encoded and sent to every other online viewer. Packets
 * that fail decoding or the content check are dropped with a warning; a display mismatch or
 * missing rights drops them silently.
 */
package online.velvotor.paper.browser;

import java.io.IOException;
import java.net.URI;
import java.util.Locale;

import online.velvotor.paper.display.DisplayRecord;
import online.velvotor.paper.display.DisplayService;
import online.velvotor.protocol.BrowserAction;
import online.velvotor.protocol.BrowserActionType;
import online.velvotor.protocol.BrowserActionWireCodec;

import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.messaging.PluginMessageListener;
import org.jetbrains.annotations.NotNull;

/**
 * Registered as the inbound listener for velvotor:browser_action; the server also sends on that
 * channel, so viewers receive the relayed actions there.
 */
public final class BrowserActionService implements PluginMessageListener {
    private final JavaPlugin plugin;
    private final DisplayService displays;

    public BrowserActionService(JavaPlugin plugin, DisplayService displays) {
        this.plugin = plugin;
        this.displays = displays;
    }

    @Override
    public void onPluginMessageReceived(@NotNull String channel, @NotNull Player player, byte @NotNull [] payload) {
        if (!"velvotor:browser_action".equals(channel)) return;
        BrowserAction action;
        try {
            action = BrowserActionWireCodec.decode(payload);
        } catch (IOException exception) {
            plugin.getLogger().warning("Rejected malformed browser action from " + player.getName());
            return;
        }
        DisplayRecord display = displays.current(player).orElse(null);
        // The action must name the display the sender currently has, so a client cannot act on
        // another display by putting its id in the packet.
        if (display == null || !display.id().equals(action.displayId())) return;
        // The sender must be allowed to control the display or hold velvotor.admin.
        if (!display.canControl(player.getUniqueId()) && !player.hasPermission("velvotor.admin")) return;
        if (!valid(action, display)) {
            plugin.getLogger().warning("Rejected invalid browser action " + action.type() + " from " + player.getName());
            return;
        }
        // The action is encoded once, and the same byte array goes to every viewer.
        byte[] encoded = BrowserActionWireCodec.encode(action);
        for (Player viewer : displays.connectedPlayers(display.id())) {
            // The sender is skipped because it already performed the action locally; viewers who
            // went offline in the meantime are skipped too.
            if (!viewer.isOnline() || viewer.getUniqueId().equals(player.getUniqueId())) continue;
            viewer.sendPluginMessage(plugin, "velvotor:browser_action", encoded);
        }
    }

    /**
     * NAVIGATE needs an absolute http or https URI with a host, so an ftp URI or an https URI with
     * no host returns false. MOVE, CLICK and SCROLL need coordinates inside the display size: with
     * a width of 1280, x may range from 0 to 1279. Every other action type passes unchecked.
     */
    private static boolean valid(BrowserAction action, DisplayRecord display) {
        if (action.type() == BrowserActionType.NAVIGATE) {
            try {
                URI uri = URI.create(action.value());
                String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
                return ("http".equals(scheme) || "https".equals(scheme)) && uri.getHost() != null;
            } catch (IllegalArgumentException exception) {
                return false;
            }
        }
        if (action.type() == BrowserActionType.MOVE || action.type() == BrowserActionType.CLICK
                || action.type() == BrowserActionType.SCROLL) {
            return action.x() >= 0 && action.x() < display.settings().width()
                    && action.y() >= 0 && action.y() < display.settings().height();
        }
        return true;
    }
}
