// Stand-in for the Paper API: only the members Velvotor calls.
package org.bukkit.configuration.file;

import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.bukkit.configuration.ConfigurationSection;

public abstract class FileConfiguration extends ConfigurationSection {
    private final FileConfigurationOptions options = new FileConfigurationOptions();
    private ConfigurationSection defaults;

    public FileConfigurationOptions options() { return options; }
    /**
     * Takes any section and accepts null, whereas Bukkit requires a non-null Configuration.
     */
    public void setDefaults(ConfigurationSection defaults) { this.defaults = defaults; }
    public ConfigurationSection getDefaults() { return defaults; }
    @Override protected final ConfigurationSection defaultsRoot() { return defaults; }
    @Override protected final boolean copiesDefaults() { return options.copyDefaults(); }
    public abstract String saveToString();

    public void save(File file) throws IOException {
        Files.createDirectories(file.getAbsoluteFile().getParentFile().toPath());
        Files.writeString(file.toPath(), saveToString(), StandardCharsets.UTF_8);
    }
}
