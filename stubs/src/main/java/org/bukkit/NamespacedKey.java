// Stand-in for the Paper API: only the members Velvotor calls.
package org.bukkit;

import java.util.Locale;

import org.bukkit.plugin.Plugin;

public final class NamespacedKey {
    private final String namespace, key;

    public NamespacedKey(Plugin plugin, String key) { this(plugin.getName().toLowerCase(Locale.ROOT), key); }

    /**
     * Unlike Bukkit, where this namespace-and-key constructor is public, this stub makes it
     * private.
     */
    private NamespacedKey(String namespace, String key) {
        if (!namespace.matches("[a-z0-9._-]+") || !key.matches("[a-z0-9/._-]+")) throw new IllegalArgumentException("Invalid key " + namespace + ":" + key);
        this.namespace = namespace; this.key = key;
    }

    public static NamespacedKey minecraft(String key) { return new NamespacedKey("minecraft", key); }
    public String asString() { return namespace + ":" + key; }
    @Override public String toString() { return asString(); }
    @Override public int hashCode() { return asString().hashCode(); }
    @Override public boolean equals(Object o) { return o instanceof NamespacedKey k && namespace.equals(k.namespace) && key.equals(k.key); }
}
