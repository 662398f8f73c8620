// Stand-in for the Paper API: only the members Velvotor calls.
package org.bukkit.plugin.messaging;

import java.util.*;
import java.util.concurrent.*;
import java.util.logging.*;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public final class Messenger {
    private record Registration(Plugin plugin, String channel, PluginMessageListener listener) {}
    private record Outgoing(Plugin plugin, String channel) {}

    private final Logger logger;
    private final List<Registration> incoming = new CopyOnWriteArrayList<>();
    private final Set<Outgoing> outgoing = ConcurrentHashMap.newKeySet();

    public Messenger(Logger logger) { this.logger = logger; }

    /**
     * Channels are stored without Bukkit's checks, so an invalid, over-long or already registered
     * channel is accepted here instead of throwing.
     */
    public void registerIncomingPluginChannel(Plugin plugin, String channel, PluginMessageListener listener) { incoming.add(new Registration(plugin, channel, listener)); }
    public void registerOutgoingPluginChannel(Plugin plugin, String channel) { outgoing.add(new Outgoing(plugin, channel)); }
    public void unregisterIncomingPluginChannel(Plugin plugin) { incoming.removeIf(r -> r.plugin() == plugin); }
    public void unregisterOutgoingPluginChannel(Plugin plugin) { outgoing.removeIf(r -> r.plugin() == plugin); }
    public boolean isOutgoingChannelRegistered(Plugin plugin, String channel) { return outgoing.contains(new Outgoing(plugin, channel)); }

    public void dispatchIncomingMessage(Player source, String channel, byte[] message) {
        for (Registration r : incoming) {
            if (!r.channel().equals(channel)) continue;
            try {
                r.listener().onPluginMessageReceived(channel, source, message);
            } catch (RuntimeException exception) {
                logger.log(Level.SEVERE, "Could not pass incoming plugin message on " + channel + " to " + r.plugin().getName(), exception);
            }
        }
    }
}
