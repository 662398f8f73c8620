// Stand-in for the Paper API: only the members Velvotor calls.
package org.bukkit.plugin.java;

import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.logging.*;

import io.papermc.paper.plugin.configuration.PluginMeta;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.*;
import org.bukkit.plugin.Plugin;

public abstract class JavaPlugin implements Plugin {
    private Server server;
    private PluginMeta meta;
    private File dataFolder;
    private Logger logger;
    private FileConfiguration config;

    /** Host side, before onEnable; in Paper the plug-in class loader does this. */
    public final void hostInitialize(Server server, PluginMeta meta, File dataFolder) {
        this.server = server; this.meta = meta; this.dataFolder = dataFolder; this.logger = server.createLogger(meta.getName());
    }

    @Override public void onEnable() {}
    @Override public void onDisable() {}
    @Override public final String getName() { return meta.getName(); }
    public final PluginMeta getPluginMeta() { return meta; }
    @Override public final Server getServer() { return server; }
    @Override public final Logger getLogger() { return logger; }
    @Override public final File getDataFolder() { return dataFolder; }
    @Override public final boolean isEnabled() { return server.getPluginManager().isPluginEnabled(this); }
    public final InputStream getResource(String filename) { return getClass().getClassLoader().getResourceAsStream(filename); }

    /**
     * The name is looked up exactly as given, whereas Bukkit lower-cases it and, if that finds
     * nothing owned by this plug-in, retries with the plug-in name as a prefix.
     */
    public PluginCommand getCommand(String name) {
        PluginCommand command = server.getPluginCommand(name);
        return command != null && command.getPlugin() == this ? command : null;
    }

    /**
     * A null path fails here with a NullPointerException and an empty path is not rejected up
     * front, whereas Bukkit throws IllegalArgumentException for either.
     */
    public void saveResource(String resourcePath, boolean replace) {
        File target = new File(dataFolder, resourcePath);
        try (InputStream in = getResource(resourcePath.replace('\\', '/'))) {
            if (in == null) throw new IllegalArgumentException("The embedded resource '" + resourcePath + "' cannot be found");
            Files.createDirectories(target.getAbsoluteFile().getParentFile().toPath());
            if (target.exists() && !replace) logger.warning("Could not save " + target.getName() + " to " + target + " because " + target.getName() + " already exists.");
            else Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException exception) {
            logger.log(Level.SEVERE, "Could not save " + target.getName() + " to " + target, exception);
        }
    }

    public void saveDefaultConfig() {
        if (!configFile().exists()) saveResource("config.yml", false);
    }

    // Synchronized: the runtime setup reads the config from its own thread.
    public synchronized FileConfiguration getConfig() {
        if (config != null) return config;
        config = YamlConfiguration.loadConfiguration(configFile());
        InputStream defaults = getResource("config.yml");
        if (defaults != null) config.setDefaults(YamlConfiguration.loadConfiguration(new InputStreamReader(defaults, StandardCharsets.UTF_8)));
        return config;
    }

    public void saveConfig() {
        try {
            getConfig().save(configFile());
        } catch (IOException exception) {
            logger.log(Level.SEVERE, "Could not save config to " + configFile(), exception);
        }
    }

    private File configFile() { return new File(dataFolder, "config.yml"); }
}
