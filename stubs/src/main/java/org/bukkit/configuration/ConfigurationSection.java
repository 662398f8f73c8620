// Stand-in for the Paper API: only the members Velvotor calls.
package org.bukkit.configuration;

import java.util.*;

/**
 * Bukkit has this as an interface, implemented by MemorySection; here it is a concrete class.
 */
public class ConfigurationSection {
    private final Map<String, Object> values = new LinkedHashMap<>();
    private final ConfigurationSection root;
    private final String path;

    protected ConfigurationSection() { root = this; path = ""; }

    private ConfigurationSection(ConfigurationSection root, String path) { this.root = root; this.path = path; }

    protected ConfigurationSection defaultsRoot() { return null; }
    protected boolean copiesDefaults() { return false; }

    public Object get(String path) { return get(path, defaultValue(path)); }
    public String getString(String path) { return getString(path, Objects.toString(defaultValue(path), null)); }
    public boolean isString(String path) { return get(path) instanceof String; }
    public int getInt(String path) { return getInt(path, defaultValue(path) instanceof Number number ? number.intValue() : 0); }
    public int getInt(String path, int def) { return get(path, def) instanceof Number number ? number.intValue() : def; }
    public long getLong(String path) { return getLong(path, defaultValue(path) instanceof Number number ? number.longValue() : 0L); }
    public long getLong(String path, long def) { return get(path, def) instanceof Number number ? number.longValue() : def; }
    public boolean getBoolean(String path) { return getBoolean(path, defaultValue(path) instanceof Boolean bool && bool); }
    public boolean getBoolean(String path, boolean def) { return get(path, def) instanceof Boolean bool ? bool : def; }

    public String getString(String path, String def) {
        Object value = get(path, def);
        return value == null ? def : value.toString();
    }

    /**
     * An empty path looks up the key "" here, whereas Bukkit returns the section itself.
     */
    public Object get(String path, Object def) {
        // The path separator is fixed to '.', whereas Bukkit reads it from
        // options().pathSeparator().
        String[] keys = path.split("\\.", -1);
        ConfigurationSection parent = parent(keys, false);
        Object value = parent == null ? null : parent.values.get(keys[keys.length - 1]);
        return value == null ? def : value;
    }

    public void set(String path, Object value) {
        String[] keys = path.split("\\.", -1);
        ConfigurationSection parent = parent(keys, value != null);
        if (parent != null && value == null) parent.values.remove(keys[keys.length - 1]);
        else if (parent != null) parent.values.put(keys[keys.length - 1], value);
    }

    /**
     * Character values are skipped here, though Bukkit keeps them as strings along with numbers
     * and booleans.
     */
    public List<String> getStringList(String path) {
        List<String> result = new ArrayList<>();
        if (get(path) instanceof List<?> list)
            for (Object item : list) if (item instanceof String || item instanceof Number || item instanceof Boolean) result.add(String.valueOf(item));
        return result;
    }

    public ConfigurationSection getConfigurationSection(String path) {
        Object value = get(path, null);
        // As in Paper, a section only the defaults have is created here, so values set on it are saved.
        if (value == null && defaultValue(path) instanceof ConfigurationSection) set(path, value = new ConfigurationSection(root, fullPath(path)));
        return value instanceof ConfigurationSection section ? section : null;
    }

    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        ConfigurationSection defaults = root.defaultsRoot();
        if (root.copiesDefaults() && defaults != null && (path.isEmpty() ? defaults : defaults.get(path, null)) instanceof ConfigurationSection section)
            keys.addAll(section.getKeys(deep));
        values.forEach((key, value) -> {
            keys.add(key);
            if (deep && value instanceof ConfigurationSection section) section.getKeys(true).forEach(child -> keys.add(key + "." + child));
        });
        return keys;
    }

    protected void putAll(Map<?, ?> source) {
        for (Map.Entry<?, ?> entry : source.entrySet()) {
            String key = String.valueOf(entry.getKey());
            ConfigurationSection child = entry.getValue() instanceof Map<?, ?> ? new ConfigurationSection(root, fullPath(key)) : null;
            if (child != null) child.putAll((Map<?, ?>) entry.getValue());
            values.put(key, child != null ? child : entry.getValue());
        }
    }

    /** Nested plain maps of what a save writes, with missing defaults when copyDefaults is on. */
    protected Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        for (String key : getKeys(false)) map.put(key, get(key) instanceof ConfigurationSection section ? section.toMap() : get(key));
        return map;
    }

    private ConfigurationSection parent(String[] keys, boolean create) {
        ConfigurationSection section = this;
        for (int index = 0; index < keys.length - 1; index++) {
            Object child = section.values.get(keys[index]);
            if (!(child instanceof ConfigurationSection)) {
                if (!create) return null;
                section.values.put(keys[index], child = new ConfigurationSection(root, section.fullPath(keys[index])));
            }
            section = (ConfigurationSection) child;
        }
        return section;
    }

    private String fullPath(String key) { return path.isEmpty() ? key : path + "." + key; }

    private Object defaultValue(String key) { return root.defaultsRoot() == null ? null : root.defaultsRoot().get(fullPath(key), null); }
}
