// Stand-in for the Paper API: only the members Velvotor calls.
package org.bukkit.configuration.file;

import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.bukkit.Bukkit;
import org.yaml.snakeyaml.*;
import org.yaml.snakeyaml.constructor.SafeConstructor;

public final class YamlConfiguration extends FileConfiguration {
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            if (file.isFile()) config.load(Files.readString(file.toPath(), StandardCharsets.UTF_8));
        } catch (IOException | RuntimeException exception) {
            Bukkit.getLogger().severe("Cannot load " + file + ": " + exception);
        }
        return config;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try (BufferedReader buffered = new BufferedReader(reader)) {
            config.load(String.join("\n", buffered.lines().toList()));
        } catch (IOException | RuntimeException exception) {
            Bukkit.getLogger().severe("Cannot load configuration from stream: " + exception);
        }
        return config;
    }

    /**
     * Writes no header or comments, which Bukkit's saveToString keeps.
     */
    @Override public String saveToString() {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        options.setSplitLines(false);
        Map<String, Object> map = toMap();
        return map.isEmpty() ? "" : new Yaml(options).dump(map);
    }

    private void load(String contents) {
        Object data = new Yaml(new SafeConstructor(new LoaderOptions())).load(contents);
        // Bukkit throws InvalidConfigurationException here; this stub throws
        // IllegalArgumentException, which both loaders catch as a RuntimeException.
        if (data != null && !(data instanceof Map<?, ?>)) throw new IllegalArgumentException("Top level is not a Map.");
        if (data != null) putAll((Map<?, ?>) data);
    }
}
