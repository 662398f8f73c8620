package online.velvotor.paper.stream;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import online.velvotor.paper.display.DisplayGeometry;
import online.velvotor.paper.display.DisplayRecord;
import online.velvotor.paper.display.DisplayService;
import online.velvotor.paper.display.DisplaySettings;
import online.velvotor.paper.handshake.ClientStatus;
import online.velvotor.paper.handshake.HandshakeService;
import online.velvotor.paper.runtime.BrowserRuntimeManager;
import online.velvotor.paper.sidecar.SidecarClient;
import online.velvotor.protocol.MediaCodec;
import online.velvotor.protocol.SessionCloseWireCodec;
import online.velvotor.protocol.SessionTicket;
import online.velvotor.protocol.SessionTicketWireCodec;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * Paper-thread owner of proximity subscriptions.
 */
public final class ViewerStreamService implements AutoCloseable {
  private final JavaPlugin plugin;
  private final DisplayService displays;
  private final HandshakeService handshakes;
  private final SidecarClient sidecar;
  private final BrowserSessionRegistry sessions;
  private final BrowserRuntimeManager runtime;
  /**
   * Players whose access ticket has been sent. Entries are removed only through unsubscribe, which
   * also tells the client to close.
   */
  private final Set<Subscription> subscribed = new HashSet<>();
  /**
   * Pairs with an access request still in flight, so each tick does not start a second request for
   * the same player and display. Each mark holds its request, so an older reply cannot clear a
   * newer request's mark.
   */
  private final Map<Subscription, Object> pending = new HashMap<>();
  private BukkitTask task;

  public ViewerStreamService(
      JavaPlugin plugin,
      DisplayService displays,
      HandshakeService handshakes,
      SidecarClient sidecar,
      BrowserSessionRegistry sessions,
      BrowserRuntimeManager runtime
  ) {
    this.plugin = plugin;
    this.displays = displays;
    this.handshakes = handshakes;
    this.sidecar = sidecar;
    this.sessions = sessions;
    this.runtime = runtime;
  }

  public void start() {
    // Runs every tick, starting one tick after the call. Calling start again does nothing while a
    // task exists.
    if (task == null) task = Bukkit.getScheduler().runTaskTimer(plugin, this::update, 1L, 1L);
  }

  public void sessionOpened(DisplayRecord display) {
    // Forgetting the display's pairs lets the following update request fresh access for every
    // viewer in range. A late reply for the old session finds its mark gone and is dropped.
    subscribed.removeIf(candidate -> candidate.displayId.equals(display.id()));
    pending.keySet().removeIf(candidate -> candidate.displayId.equals(display.id()));
    update();
  }

  public void sessionClosed(UUID displayId) {
    // Iterates over a copy because unsubscribe removes from subscribed.
    for (Subscription subscription : Set.copyOf(subscribed)) {
      if (subscription.displayId.equals(displayId)) unsubscribe(subscription);
    }
    pending.keySet().removeIf(candidate -> candidate.displayId.equals(displayId));
  }

  private void update() {
    Set<Subscription> wanted = new HashSet<>();
    for (Player player : Bukkit.getOnlinePlayers()) {
      if (handshakes.status(player).state() !=
          ClientStatus.State.COMPATIBLE) continue;
      for (BrowserSessionRegistry.ActiveSession session : sessions.snapshot().values()) {
        DisplayRecord display = displays.findById(session.displayId()).orElse(null);
        if (display == null || !inRange(player, display)) continue;
        Subscription subscription = new Subscription(player.getUniqueId(), display.id());
        wanted.add(subscription);
        // A mark in pending means a request is in flight. Together with the subscribed check, this
        // allows at most one request per pair.
        if (!subscribed.contains(subscription) && !pending.containsKey(subscription)) {
          Object request = new Object();
          pending.put(subscription, request);
          subscribe(player, display, session, request);
        }
      }
    }
    // Anything not wanted this tick gets a close message. This covers players who moved away, went
    // offline or lost compatibility, and sessions that ended.
    for (Subscription subscription : Set.copyOf(subscribed)) {
      if (!wanted.contains(subscription)) unsubscribe(subscription);
    }
    pending.keySet().removeIf(candidate -> !wanted.contains(candidate));
  }

  private void subscribe(
      Player player,
      DisplayRecord display,
      BrowserSessionRegistry.ActiveSession session,
      Object request
  ) {
    DisplaySettings settings = display.settings();
    sidecar.createAccess(
        display.id(),
        player.getUniqueId(),
        display.canControl(player.getUniqueId()) || player.hasPermission("velvotor.admin"),
        settings.width(),
        settings.height(),
        settings.fps()
    ).whenComplete((access, error) -> plugin.getServer().getScheduler().runTask(plugin, () -> {
      Subscription subscription = new Subscription(player.getUniqueId(), display.id());
      // Cleared before the checks so a failed or dropped attempt is retried on a later tick if
      // still wanted. A reply whose mark was dropped or replaced meanwhile is dropped too.
      if (!pending.remove(subscription, request)) return;
      // Drop the result if the player left, moved away or the session was replaced meanwhile.
      if (error != null || !player.isOnline() || !inRange(player, display) ||
          sessions.get(display.id())
              .map(current -> current.generation() != session.generation())
              .orElse(true)) return;
      SessionTicket ticket = new SessionTicket(
          display.id(),
          access.streamUri().toString(),
          runtime.status().certificateSha256(),
          session.generation(),
          MediaCodec.H264,
          MediaCodec.OPUS,
          session.url().toString(),
          display.canControl(player.getUniqueId()) ||
              player.hasPermission("velvotor.admin"),
          worldKey(display),
          display.geometry().min().x(),
          display.geometry().min().y(),
          display.geometry().min().z(),
          display.geometry().max().x(),
          display.geometry().max().y(),
          display.geometry().max().z(),
          display.facing(),
          settings.width(),
          settings.height(),
          settings.fps(),
          session.bufferSeconds()
      );
      player.sendPluginMessage(plugin, "velvotor:session", SessionTicketWireCodec.encode(ticket));
      // Marked subscribed only once the ticket has actually been sent.
      subscribed.add(subscription);
    }));
  }

  private void unsubscribe(Subscription subscription) {
    // Removed even when the player is offline, since no message can reach them then. A disabling
    // plugin may not send either: Bukkit throws, which would end onDisable before the runtime stops.
    subscribed.remove(subscription);
    Player player = Bukkit.getPlayer(subscription.playerId);
    if (player != null && player.isOnline() && plugin.isEnabled()) {
      player.sendPluginMessage(
          plugin,
          "velvotor:session_close",
          SessionCloseWireCodec.encode(subscription.displayId)
      );
    }
  }

  private static boolean inRange(Player player, DisplayRecord display) {
    var world = Bukkit.getWorld(display.worldName());
    if (world == null || !world.equals(player.getWorld())) return false;
    DisplayGeometry geometry = display.geometry();
    // Max is an inclusive block coordinate, so the box spans min to max + 1. For example, x from 0
    // to 2 gives a center of (0 + 2 + 1) / 2.0 = 1.5.
    Location center = new Location(
        world,
        (geometry.min().x() + geometry.max().x() + 1) / 2.0,
        (geometry.min().y() + geometry.max().y() + 1) / 2.0,
        (geometry.min().z() + geometry.max().z() + 1) / 2.0
    );
    double distance = display.settings().interactionDistance();
    // Compares squared values to avoid a square root. A distance of 16 gives a limit of 256.
    return player.getLocation().distanceSquared(center) <= distance * distance;
  }

  private static String worldKey(DisplayRecord display) {
    var world = Bukkit.getWorld(display.worldName());
    // Falls back to the stored name when that world is not loaded.
    return world == null ? display.worldName() : world.getKey().asString();
  }

  @Override
  public void close() {
    if (task != null) task.cancel();
    task = null;
    for (Subscription subscription : Set.copyOf(subscribed)) unsubscribe(subscription);
    pending.clear();
  }

  private record Subscription(UUID playerId, UUID displayId) {}
}
