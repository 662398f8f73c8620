// Stand-in for the Paper API: only the members Velvotor calls.
package org.bukkit;

import java.io.*;
import java.util.*;
import java.util.function.Consumer;
import java.util.logging.*;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.command.*;
import org.bukkit.entity.*;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.scheduler.BukkitScheduler;

public final class Server {
    private final Consumer<String> output;
    private final Logger logger = createLogger("Server");
    private final Map<String, World> worlds = new LinkedHashMap<>();
    private final Map<UUID, Player> players = new LinkedHashMap<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final Messenger messenger = new Messenger(logger);
    private final PluginManager pluginManager = new PluginManager(this);
    private final BukkitScheduler scheduler = new BukkitScheduler(logger);
    private final ConsoleCommandSender console = new ConsoleCommandSender(this::print);
    private Consumer<Player.PluginMessage> pluginMessageObserver = message -> {};

    public Server(Consumer<String> output) { this.output = output; }

    public Logger getLogger() { return logger; }
    public Messenger getMessenger() { return messenger; }
    public PluginManager getPluginManager() { return pluginManager; }
    public BukkitScheduler getScheduler() { return scheduler; }
    public ConsoleCommandSender getConsoleSender() { return console; }
    public synchronized Collection<? extends Player> getOnlinePlayers() { return List.copyOf(players.values()); }
    public synchronized Player getPlayer(UUID id) { return players.get(id); }
    public synchronized Player getPlayerExact(String name) { return players.values().stream().filter(p -> p.getName().equalsIgnoreCase(name)).findFirst().orElse(null); }
    public synchronized World getWorld(String name) { return worlds.get(name); }
    /**
     * Only players count as entities here; any other UUID gives null.
     */
    public synchronized Entity getEntity(UUID id) { return players.get(id); }
    /**
     * Only the bare lower-cased name resolves here, whereas Bukkit's command map also accepts
     * aliases and the plugin:command form.
     */
    public synchronized PluginCommand getPluginCommand(String name) { return commands.get(name.toLowerCase(Locale.ROOT)); }

    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] parts = commandLine.split(" ");
        PluginCommand command = getPluginCommand(parts[0]);
        if (command == null) {
            sender.sendMessage(Component.text("Unknown command. Type \"/help\" for help."));
            return false;
        }
        try {
            if (!command.getPlugin().isEnabled()) throw new IllegalStateException("Cannot execute command '" + parts[0] + "' in plugin " + command.getPlugin().getName() + " - plugin is disabled.");
            // Unlike Bukkit's PluginCommand, no command permission is tested before the executor
            // runs, so any permission check must come from the executor itself.
            if (command.getExecutor() == null || !command.getExecutor().onCommand(sender, command, parts[0], Arrays.copyOfRange(parts, 1, parts.length)))
                for (String line : command.getUsage().replace("<command>", parts[0]).split("\n")) sender.sendMessage(Component.text(line));
        } catch (Throwable exception) {
            logger.log(Level.SEVERE, "Unhandled exception executing command '" + commandLine + "' in plugin " + command.getPlugin().getName(), exception);
            sender.sendMessage(Component.text("An internal error occurred while attempting to perform this command", NamedTextColor.RED));
        }
        return true;
    }

    public List<String> tabComplete(CommandSender sender, String line) {
        String[] parts = line.split(" ", -1);
        PluginCommand command = getPluginCommand(parts[0]);
        if (parts.length == 1 || command == null || command.getTabCompleter() == null) return List.of();
        try {
            List<String> completions = command.getTabCompleter().onTabComplete(sender, command, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
            // As in Bukkit, a null result offers online names, but the match here is
            // case-sensitive and unsorted, whereas Bukkit ignores case.
            return completions == null ? getOnlinePlayers().stream().map(Player::getName).filter(name -> name.startsWith(parts[parts.length - 1])).toList() : completions;
        } catch (Throwable exception) {
            logger.log(Level.SEVERE, "Exception when " + sender.getName() + " attempted to tab complete " + line, exception);
            return List.of();
        }
    }

    // Host side below: not Paper API; the console start and tests drive the server with it.

    public void print(String line) {
        synchronized (output) { output.accept(line); }
    }

    /** A logger whose records print as "[name] LEVEL: message", SEVERE ones with the stack trace. */
    public Logger createLogger(String name) {
        Logger created = Logger.getAnonymousLogger();
        created.setUseParentHandlers(false);
        created.addHandler(new Handler() {
            @Override public synchronized void publish(LogRecord record) {
                if (!isLoggable(record)) return;
                String line = "[" + name + "] " + record.getLevel().getName() + ": " + new SimpleFormatter().formatMessage(record);
                Throwable thrown = record.getThrown();
                if (thrown != null && record.getLevel() == Level.SEVERE) {
                    StringWriter trace = new StringWriter();
                    thrown.printStackTrace(new PrintWriter(trace));
                    line += "\n" + trace.toString().stripTrailing();
                } else if (thrown != null) line += ": " + thrown;
                print(line);
            }

            @Override public void flush() {}
            @Override public void close() {}
        });
        return created;
    }

    public synchronized void addWorld(World world) { worlds.put(world.getName(), world); }
    public synchronized void registerCommand(PluginCommand command) { commands.put(command.getName().toLowerCase(Locale.ROOT), command); }
    public synchronized void removePlayer(Player player) { players.remove(player.getUniqueId()); }
    public void setPluginMessageObserver(Consumer<Player.PluginMessage> observer) { pluginMessageObserver = observer; }
    public void observePluginMessage(Player.PluginMessage message) { pluginMessageObserver.accept(message); }

    public synchronized void addPlayer(Player player) {
        if (getPlayerExact(player.getName()) != null) throw new IllegalArgumentException(player.getName() + " is already online");
        players.put(player.getUniqueId(), player);
    }
}
