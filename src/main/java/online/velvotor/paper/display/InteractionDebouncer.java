/*
 * Lets each player have one accepted interaction per cooldown window, keyed by UUID.
 */
package online.velvotor.paper.display;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class InteractionDebouncer {
    private final long cooldownMillis;
    private final Map<UUID, Long> lastInteraction = new HashMap<>();

    public InteractionDebouncer(long cooldownMillis) {
        // A negative cooldown is clamped to zero, and then every call succeeds.
        this.cooldownMillis = Math.max(0L, cooldownMillis);
    }

    public boolean acquire(UUID playerId, long nowMillis) {
        Long previous = lastInteraction.get(playerId);
        // A rejected call keeps the old timestamp: with cooldown 500 and last 1000, calls at 1300
        // and 1600 return false and then true.
        if (previous != null && nowMillis - previous < cooldownMillis) {
            return false;
        }
        lastInteraction.put(playerId, nowMillis);
        return true;
    }

    public void clear(UUID playerId) {
        lastInteraction.remove(playerId);
    }
}
