/*
 * Turns each stored display into a DisplayDefinition and sends it as an encoded plugin message,
 * either to one player or to every online player the compatibility predicate accepts. The
 * predicate starts out rejecting everyone, so broadcastAll sends nothing until
 * setCompatibilityPredicate is called.
 */
package online.velvotor.paper.display;

import java.util.function.Predicate;

import online.velvotor.protocol.DisplayDefinition;
import online.velvotor.protocol.DisplaySyncMessage;
import online.velvotor.protocol.DisplaySyncWireCodec;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Mirrors all stored displays to clients over the "velvotor:display" plugin channel.
 */
public final class DisplaySyncService {
    private final JavaPlugin plugin;
    private final DisplayService displays;
    /**
     * Replaced through setCompatibilityPredicate; until then broadcastAll skips every player.
     */
    private Predicate<Player> compatible = player -> false;

    public DisplaySyncService(JavaPlugin plugin, DisplayService displays) {
        this.plugin = plugin;
        this.displays = displays;
    }

    public void setCompatibilityPredicate(Predicate<Player> compatible) {
        this.compatible = compatible;
    }

    public void sendAll(Player player) {
        // The clear message goes first so the client drops the displays it holds from earlier
        // syncs before the upserts rebuild the full set.
        player.sendPluginMessage(plugin, "velvotor:display", DisplaySyncWireCodec.encode(DisplaySyncMessage.clear()));
        for (DisplayRecord display : displays.all()) {
            World world = Bukkit.getWorld(display.worldName());
            // Displays whose world is not loaded are left out of this sync entirely, so the client
            // gets them only from a later sync once that world exists.
            if (world == null) continue;
            DisplayGeometry geometry = display.geometry();
            DisplayDefinition definition = new DisplayDefinition(
                    display.id(),
                    world.getKey().asString(),
                    geometry.min().x(),
                    geometry.min().y(),
                    geometry.min().z(),
                    geometry.max().x(),
                    geometry.max().y(),
                    geometry.max().z(),
                    display.facing(),
                    display.settings().interactionDistance(),
                    display.connectionCode()
            );
            player.sendPluginMessage(plugin, "velvotor:display", DisplaySyncWireCodec.encode(DisplaySyncMessage.upsert(definition)));
        }
    }

    public void broadcastAll() {
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (compatible.test(player)) sendAll(player);
        }
    }
}
