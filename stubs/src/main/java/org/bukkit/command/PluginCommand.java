// Stand-in for the Paper API: only the members Velvotor calls.
package org.bukkit.command;

import org.bukkit.plugin.Plugin;

public final class PluginCommand extends Command {
    private final Plugin owner;
    private CommandExecutor executor;
    private TabCompleter completer;

    public PluginCommand(String name, String description, String usage, Plugin owner) { super(name, description, usage); this.owner = owner; }

    public Plugin getPlugin() { return owner; }
    /**
     * Null until setExecutor is called, unlike Bukkit, where the owning plugin is the default
     * executor.
     */
    public CommandExecutor getExecutor() { return executor; }
    public void setExecutor(CommandExecutor executor) { this.executor = executor; }
    public TabCompleter getTabCompleter() { return completer; }
    public void setTabCompleter(TabCompleter completer) { this.completer = completer; }
}
