// Stand-in for the Paper API: only the members Velvotor calls.
package org.bukkit.persistence;

import java.util.*;

import org.bukkit.NamespacedKey;

public final class PersistentDataContainer {
    private final Map<NamespacedKey, PersistentDataType<?, ?>> types = new HashMap<>();
    private final Map<NamespacedKey, Object> values = new HashMap<>();

    public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
        values.put(Objects.requireNonNull(key), type.getComplexType().cast(Objects.requireNonNull(value)));
        types.put(key, type);
    }

    /**
     * has needs the very type object given to set, and get returns null on a mismatch, where
     * Bukkit throws.
     */
    public <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type) { return types.get(key) == type; }
    public <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) { return has(key, type) ? type.getComplexType().cast(values.get(key)) : null; }

    public void copyTo(PersistentDataContainer other, boolean replace) {
        values.forEach((key, value) -> { if (replace || !other.values.containsKey(key)) { other.values.put(key, value); other.types.put(key, types.get(key)); } });
    }
}
