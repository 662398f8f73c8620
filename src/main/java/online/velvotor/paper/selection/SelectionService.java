/*
 * Keeps each player's current selection in memory, keyed by UUID. setFirst and setSecond start
 * from an empty selection in the given world when the player has none. They apply Selection's
 * world rule, store the result and return it for the caller to preview; clear drops the player's
 * entry.
 */
package online.velvotor.paper.selection;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import online.velvotor.paper.display.BlockPoint;

public final class SelectionService {
    private final Map<UUID, Selection> selections = new HashMap<>();

    public Selection setFirst(UUID playerId, String worldName,
        BlockPoint point) {
        Selection current = selections.getOrDefault(playerId,
            new Selection(worldName, null, null));
        Selection updated = current.withFirst(worldName, point);
        selections.put(playerId, updated);
        return updated;
    }

    public Selection setSecond(UUID playerId, String worldName,
        BlockPoint point) {
        Selection current = selections.getOrDefault(playerId,
            new Selection(worldName, null, null));
        Selection updated = current.withSecond(worldName, point);
        selections.put(playerId, updated);
        return updated;
    }

    public Optional<Selection> get(UUID playerId) {
        // Empty when the player has never set a corner or was cleared.
        return Optional.ofNullable(selections.get(playerId));
    }

    public void clear(UUID playerId) {
        selections.remove(playerId);
    }
}
