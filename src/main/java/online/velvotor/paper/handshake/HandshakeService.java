/*
 * Tracks client detection for each player. A join sets the player to WAITING and schedules a
 * timeout, a handshake on the "velvotor:handshake" channel moves them to COMPATIBLE or
 * INCOMPATIBLE, and quitting drops both entries. statuses and timeoutTasks are both keyed by
 * player UUID, and a compatible handshake cancels the pending timeout. When the timeout fires,
 * players still WAITING become MISSING and get a join hint, while INCOMPATIBLE players get the
 * hint but keep their status.
 */
package online.velvotor.paper.handshake;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import online.velvotor.paper.modlink.ModLinkService;
import online.velvotor.protocol.HandshakeMessage;
import online.velvotor.protocol.HandshakeWireCodec;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.messaging.PluginMessageListener;
import org.bukkit.scheduler.BukkitTask;
import org.jetbrains.annotations.NotNull;

public final class HandshakeService implements Listener, PluginMessageListener {
    private final JavaPlugin plugin;
    private final ModLinkService modLinkService;
    private final Map<UUID, ClientStatus> statuses = new HashMap<>();
    private final Map<UUID, BukkitTask> timeoutTasks = new HashMap<>();
    /**
     * Runs each time a compatible handshake arrives, after the status is stored, so a repeated
     * handshake runs it again.
     */
    private final Consumer<Player> compatibleHandler;

    public HandshakeService(JavaPlugin plugin, ModLinkService modLinkService, Consumer<Player> compatibleHandler) {
        this.plugin = plugin;
        this.modLinkService = modLinkService;
        this.compatibleHandler = compatibleHandler;
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        UUID playerId = player.getUniqueId();
        // Cancels any task left over from an earlier join of the same UUID, so at most one timeout
        // per player is pending.
        cancelTimeout(playerId);
        statuses.put(playerId, ClientStatus.waiting());
        // Converts seconds to server ticks at 20 per second with a floor of one second: 5 gives
        // 100 ticks, and 0 or less gives 20.
        long delay = Math.max(1L, modLinkService.settings().detectionTimeoutSeconds()) * 20L;
        timeoutTasks.put(playerId, plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
            timeoutTasks.remove(playerId);
            ClientStatus status = statuses.get(playerId);
            // A player with no entry is handled like one still WAITING; COMPATIBLE players need
            // nothing here.
            if (status == null || status.state() == ClientStatus.State.WAITING) {
                statuses.put(playerId, ClientStatus.missing());
                modLinkService.sendJoinHint(player);
            } else if (status.state() == ClientStatus.State.INCOMPATIBLE) {
                modLinkService.sendJoinHint(player);
            }
        }, delay));
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        UUID playerId = event.getPlayer().getUniqueId();
        cancelTimeout(playerId);
        statuses.remove(playerId);
    }

    @Override
    public void onPluginMessageReceived(@NotNull String channel, @NotNull Player player, byte @NotNull [] message) {
        // Returns early for any other channel without touching the stored status.
        if (!"velvotor:handshake".equals(channel)) return;
        UUID playerId = player.getUniqueId();
        try {
            HandshakeMessage handshake = HandshakeWireCodec.decode(message);
            if (handshake.isCompatible()) {
                statuses.put(playerId, ClientStatus.compatible(handshake));
                // Only a compatible handshake cancels the timeout; after an incompatible one the
                // task still runs and sends the join hint.
                cancelTimeout(playerId);
                plugin.getLogger().info("Fabric client detected: " + player.getName() + " mod=" + handshake.modVersion() + " capabilities=" + handshake.capabilities());
                compatibleHandler.accept(player);
            } else {
                statuses.put(playerId, ClientStatus.incompatible(handshake, "Inkompatibel: Protokoll " + handshake.protocolVersion() + ", Minecraft " + handshake.minecraftVersion()));
            }
        } catch (IllegalArgumentException exception) {
            statuses.put(playerId, ClientStatus.incompatible(null, "Ungültiger Handshake"));
            plugin.getLogger().warning("Rejected handshake from " + player.getName() + ": " + exception.getMessage());
        }
    }

    public ClientStatus status(Player player) {
        // Players without an entry report MISSING, not WAITING.
        return statuses.getOrDefault(player.getUniqueId(), ClientStatus.missing());
    }

    /**
     * Cancels every pending timeout before emptying the maps, so no task fires later against the
     * cleared state.
     */
    public void clear() {
        timeoutTasks.values().forEach(BukkitTask::cancel);
        timeoutTasks.clear();
        statuses.clear();
    }

    private void cancelTimeout(UUID playerId) {
        BukkitTask task = timeoutTasks.remove(playerId);
        if (task != null) task.cancel();
    }
}
