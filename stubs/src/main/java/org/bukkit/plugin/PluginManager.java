// Stand-in for the Paper API: only the members Velvotor calls.
package org.bukkit.plugin;

import java.lang.reflect.*;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.stream.Stream;

import org.bukkit.Server;
import org.bukkit.event.*;

public final class PluginManager {
    private record Handler(Plugin plugin, Listener listener, Method method, EventHandler annotation) {}

    private final Server server;
    private final List<Handler> handlers = new ArrayList<>();
    private final Set<Plugin> enabled = ConcurrentHashMap.newKeySet();
    private final Map<String, String> permissionDefaults = new ConcurrentHashMap<>();

    public PluginManager(Server server) { this.server = server; }

    /**
     * No check that the plugin is enabled, whereas Bukkit throws IllegalPluginAccessException for
     * a disabled plugin.
     */
    public void registerEvents(Listener listener, Plugin plugin) {
        Stream.concat(Stream.of(listener.getClass().getMethods()), Stream.of(listener.getClass().getDeclaredMethods())).distinct()
                .filter(method -> !method.isBridge() && method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1
                        && Event.class.isAssignableFrom(method.getParameterTypes()[0])).forEach(method -> {
                    method.setAccessible(true);
                    handlers.add(new Handler(plugin, listener, method, method.getAnnotation(EventHandler.class)));
                });
        handlers.sort(Comparator.comparing(handler -> handler.annotation().priority()));
    }

    public void callEvent(Event event) {
        for (Handler handler : List.copyOf(handlers)) {
            // Matching by isInstance means a PlayerMoveEvent handler also gets
            // PlayerTeleportEvent, which Bukkit delivers only to handlers registered for the
            // teleport event.
            if (!handler.method().getParameterTypes()[0].isInstance(event)
                    || handler.annotation().ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) continue;
            try {
                handler.method().invoke(handler.listener(), event);
            } catch (InvocationTargetException exception) {
                server.getLogger().log(Level.SEVERE, "Could not pass event " + event.getClass().getSimpleName() + " to " + handler.plugin().getName(), exception.getCause());
            } catch (IllegalAccessException exception) {
                throw new IllegalStateException(exception);
            }
        }
    }

    public boolean isPluginEnabled(Plugin plugin) { return enabled.contains(plugin); }

    public void enablePlugin(Plugin plugin) {
        if (!enabled.add(plugin)) return;
        try {
            plugin.onEnable();
        } catch (Throwable exception) {
            server.getLogger().log(Level.SEVERE, "Error occurred while enabling " + plugin.getName(), exception);
            disablePlugin(plugin);
        }
    }

    /** As in Paper, the plug-in already reports disabled while its onDisable runs. */
    public void disablePlugin(Plugin plugin) {
        if (!enabled.remove(plugin)) return;
        try {
            plugin.onDisable();
        } catch (Throwable exception) {
            server.getLogger().log(Level.SEVERE, "Error occurred while disabling " + plugin.getName(), exception);
        }
        server.getScheduler().cancelTasks(plugin);
        handlers.removeIf(handler -> handler.plugin() == plugin);
        server.getMessenger().unregisterIncomingPluginChannel(plugin);
        server.getMessenger().unregisterOutgoingPluginChannel(plugin);
    }

    /** Host side: a plugin.yml permission default ("true", "false", "op" or "not op"). */
    public void declarePermission(String name, String defaultValue) { permissionDefaults.put(name, defaultValue); }
    public String getPermissionDefault(String name) { return permissionDefaults.get(name); }
}
