/*
 * Expires a player's owned browser sessions after they quit and cancels pending expiry when they
 * rejoin. On quit, each owned display is passed to scheduling, but only when the sidecar is
 * enabled and browser.engine is server-stream. Delayed tasks are kept in pendingDeletes so that
 * join or cancel can stop them. Before deleting, the display is looked up again and skipped if it
 * is gone, has controllers or its owner is online.
 */
package online.velvotor.paper.session;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import online.velvotor.paper.display.DisplayRecord;
import online.velvotor.paper.display.DisplayService;
import online.velvotor.paper.sidecar.SidecarClient;

import org.bukkit.Bukkit;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

public final class SessionLifecycleService implements Listener {
    private final JavaPlugin plugin;
    private final DisplayService displays;
    private final SidecarClient sidecar;
    private final Map<UUID, BukkitTask> pendingDeletes = new HashMap<>();

    public SessionLifecycleService(JavaPlugin plugin, DisplayService displays,
        SidecarClient sidecar) {
        this.plugin = plugin;
        this.displays = displays;
        this.sidecar = sidecar;
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onQuit(PlayerQuitEvent event) {
        // The engine check ignores case and treats a missing setting as server-stream.
        if (!sidecar.enabled() || !"server-stream".equalsIgnoreCase(
            plugin.getConfig().getString("browser.engine", "server-stream")))
            return;
        displays.listOwned(event.getPlayer().getUniqueId())
            .forEach(this::scheduleDeletion);
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        for (DisplayRecord display
            : displays.listOwned(event.getPlayer().getUniqueId())) {
            BukkitTask task = pendingDeletes.remove(display.id());
            if (task != null) task.cancel();
        }
    }

    public void cancel(UUID displayId) {
        BukkitTask task = pendingDeletes.remove(displayId);
        if (task != null) task.cancel();
    }

    private void scheduleDeletion(DisplayRecord display) {
        // Clears any earlier timer for this display, so repeated quits leave only one pending
        // deletion.
        cancel(display.id());
        // Displays that still have controllers are not expired here.
        if (!display.controllerIds().isEmpty()) return;
        long delaySeconds = display.sessionRetentionSeconds();
        // A retention of 0 deletes on the next tick, still subject to the eligibility check: during
        // the quit event the owner still counts as online.
        if (delaySeconds == 0L) {
            Bukkit.getScheduler().runTask(plugin, () -> deleteIfStillEligible(display.id()));
            return;
        }
        // Uses 20 ticks per second, so 30 seconds gives 600 ticks; the floor of 1 catches a
        // negative retention.
        long ticks = Math.max(1L, delaySeconds * 20L);
        pendingDeletes.put(display.id(), Bukkit.getScheduler().runTaskLater(
            plugin, () -> {
                // The task drops its own entry first, so a later cancel for this id finds nothing.
                pendingDeletes.remove(display.id());
                deleteIfStillEligible(display.id());
            }, ticks));
    }

    private void deleteIfStillEligible(UUID displayId) {
        DisplayRecord current = displays.findById(displayId).orElse(null);
        if (current == null || !current.controllerIds().isEmpty()
            || Bukkit.getPlayer(current.ownerId()) != null) return;
        // A failed deletion is only logged, and the false fallback completes the future without
        // rethrowing.
        sidecar.deleteSession(displayId, false).exceptionally(error -> {
            plugin.getLogger().warning("Could not expire browser session "
                + displayId + ": " + sidecar.errorMessage(error));
            return false;
        });
    }
}
