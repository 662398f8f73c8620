// Stand-in for the Paper API: only the members Velvotor calls.
package org.bukkit.entity;

import java.util.*;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.*;
import org.bukkit.command.CommandSender;
import org.bukkit.event.player.*;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.plugin.Plugin;

/**
 * Bukkit's Player is an interface; this final class keeps a location, an op flag and explicit
 * permissions in memory.
 */
public final class Player implements Entity, CommandSender {
    public record PluginMessage(Player player, String channel, byte[] data) {}
    public record ParticleSpawn(Particle particle, Location location, int count) {}

    private final Server server;
    private final String name;
    private final UUID id;
    private final PlayerInventory inventory = new PlayerInventory();
    private final Map<String, Boolean> permissions = new HashMap<>();
    private final List<String> messages = new ArrayList<>();
    private final List<Component> components = new ArrayList<>();
    private final List<PluginMessage> pluginMessages = new ArrayList<>();
    private final List<ParticleSpawn> particles = new ArrayList<>();
    private final Map<Particle, Integer> pendingParticles = new EnumMap<>(Particle.class);
    private Location location;
    private boolean op;
    private volatile boolean online = true;

    public Player(Server server, String name, UUID id, Location location) { this.server = server; this.name = name; this.id = id; this.location = location.clone(); }

    @Override public String getName() { return name; }
    @Override public UUID getUniqueId() { return id; }
    @Override public World getWorld() { return location.getWorld(); }
    @Override public Location getLocation() { return location.clone(); }
    @Override public void remove() { throw new UnsupportedOperationException("Cannot remove a player"); }
    public boolean isOnline() { return online; }
    public boolean isOp() { return op; }
    public void setOp(boolean value) { op = value; }
    public PlayerInventory getInventory() { return inventory; }

    @Override public boolean hasPermission(String permission) {
        // Lookup is case-sensitive, whereas Bukkit lowercases permission names before checking.
        Boolean explicit = permissions.get(permission);
        if (explicit != null) return explicit;
        String byDefault = server.getPluginManager().getPermissionDefault(permission);
        return switch (byDefault == null ? "op" : byDefault.toLowerCase(Locale.ROOT)) {
            case "true" -> true;
            case "op" -> op;
            case "not op" -> !op;
            default -> false;
        };
    }

    @Override public void sendMessage(Component message) {
        String plain = PlainTextComponentSerializer.plainText().serialize(message);
        components.add(message);
        messages.add(plain);
        server.print("[chat -> " + name + "] " + plain);
    }

    public void sendPluginMessage(Plugin source, String channel, byte[] message) {
        if (!source.isEnabled()) throw new IllegalArgumentException("Plugin must be enabled to send messages");
        if (!server.getMessenger().isOutgoingChannelRegistered(source, channel))
            throw new IllegalArgumentException("Attempted to send a plugin message through the unregistered channel `" + channel + "'.");
        // No payload size limit is checked, unlike Bukkit's messenger; the bytes are copied and
        // recorded instead of sent to a client.
        PluginMessage sent = new PluginMessage(this, channel, message.clone());
        pluginMessages.add(sent);
        server.observePluginMessage(sent);
    }

    public void spawnParticle(Particle particle, Location at, int count, double offsetX, double offsetY, double offsetZ, double extra) {
        // Offsets and extra are ignored and nothing is shown; the spawn is only recorded and its
        // count added to the pending totals.
        particles.add(new ParticleSpawn(particle, at.clone(), count));
        pendingParticles.merge(particle, count, Integer::sum);
    }

    // Host side below: not Paper API.

    public void setPermission(String permission, boolean value) { permissions.put(permission, value); }
    public List<String> messages() { return messages; }
    public List<Component> components() { return components; }
    public List<PluginMessage> pluginMessages() { return pluginMessages; }
    public List<ParticleSpawn> particles() { return particles; }
    public void setOffline() { online = false; }

    /** Particle counts per type spawned since the last call. */
    public Map<Particle, Integer> takePendingParticles() {
        Map<Particle, Integer> taken = new EnumMap<>(pendingParticles);
        pendingParticles.clear();
        return taken;
    }

    /** Fires PlayerMoveEvent (or PlayerTeleportEvent) and moves the player to its getTo() unless cancelled. */
    public boolean move(Location to, boolean teleport) {
        PlayerMoveEvent event = teleport ? new PlayerTeleportEvent(this, getLocation(), to.clone()) : new PlayerMoveEvent(this, getLocation(), to.clone());
        server.getPluginManager().callEvent(event);
        if (!event.isCancelled()) location = event.getTo().clone();
        return !event.isCancelled();
    }
}
