/*
 * Holds one display as an immutable value: owner, world, geometry, facing, settings, connection
 * code, marker entity, lock flag, extra controllers and session retention. The canonical
 * constructor normalises controllers and retention. The shorter constructors supply an empty
 * controller set and the default retention. Each with... method builds a new record through that
 * constructor, so every copy is normalised again.
 */
package online.velvotor.paper.display;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import online.velvotor.protocol.DisplayFacing;

public record DisplayRecord(
        UUID id,
        UUID ownerId,
        String ownerName,
        String name,
        String worldName,
        DisplayGeometry geometry,
        DisplayFacing facing,
        DisplaySettings settings,
        String connectionCode,
        UUID markerEntityId,
        long createdAtEpochMillis,
        boolean locked,
        Set<UUID> controllerIds,
        long sessionRetentionSeconds)
{
    /**
     * 900 seconds is fifteen minutes; it also replaces out-of-range values in the constructor.
     */
    public static final long DEFAULT_SESSION_RETENTION_SECONDS = 900L;

    public DisplayRecord
    {
        // A null controller set is treated as empty, and the set is copied so the owner can be
        // removed before it is frozen.
        final LinkedHashSet<UUID> controllers = new LinkedHashSet<>(controllerIds == null ? Set.of() : controllerIds);
        controllers.remove(ownerId);
        // Set.copyOf gives an unmodifiable set with unspecified iteration order and throws on a
        // null element, so a null id passed to withController fails here.
        controllerIds = Set.copyOf(controllers);
        // Accepted range is 0 to 604800 seconds (seven days) inclusive; for example -1 or 700000
        // silently become 900 rather than failing.
        if(sessionRetentionSeconds < 0 || sessionRetentionSeconds > 604_800) sessionRetentionSeconds = DEFAULT_SESSION_RETENTION_SECONDS;
    }

    public DisplayRecord(
            final UUID id,
            final UUID ownerId,
            final String ownerName,
            final String name,
            final String worldName,
            final DisplayGeometry geometry,
            final DisplayFacing facing,
            final DisplaySettings settings,
            final String connectionCode,
            final UUID markerEntityId,
            final long createdAtEpochMillis,
            final boolean locked)
    {
        this(id, ownerId, ownerName, name, worldName, geometry, facing, settings, connectionCode, markerEntityId, createdAtEpochMillis, locked, Set.of(), DEFAULT_SESSION_RETENTION_SECONDS);
    }

    public DisplayRecord(
            final UUID id,
            final UUID ownerId,
            final String ownerName,
            final String name,
            final String worldName,
            final DisplayGeometry geometry,
            final DisplayFacing facing,
            final DisplaySettings settings,
            final String connectionCode,
            final UUID markerEntityId,
            final long createdAtEpochMillis,
            final boolean locked,
            final Set<UUID> controllerIds)
    {
        this(id, ownerId, ownerName, name, worldName, geometry, facing, settings, connectionCode, markerEntityId, createdAtEpochMillis, locked, controllerIds, DEFAULT_SESSION_RETENTION_SECONDS);
    }

    /**
     * The owner passes even though the owner is stripped from controllerIds; the locked flag plays
     * no part here.
     */
    public boolean canControl(final UUID playerId)
    {
        return ownerId.equals(playerId) || controllerIds.contains(playerId);
    }

    public DisplayRecord withMarkerEntityId(final UUID markerId)
    {
        return copy(connectionCode, markerId, settings, controllerIds);
    }

    public DisplayRecord withConnectionCode(final String code)
    {
        return copy(code, markerEntityId, settings, controllerIds);
    }

    public DisplayRecord withSettings(final DisplaySettings updatedSettings)
    {
        return copy(connectionCode, markerEntityId, updatedSettings, controllerIds);
    }

    /**
     * Adding the owner has no lasting effect, because the constructor removes the owner again.
     */
    public DisplayRecord withController(final UUID playerId)
    {
        final LinkedHashSet<UUID> updated = new LinkedHashSet<>(controllerIds);
        updated.add(playerId);
        return copy(connectionCode, markerEntityId, settings, updated);
    }

    public DisplayRecord withoutController(final UUID playerId)
    {
        final LinkedHashSet<UUID> updated = new LinkedHashSet<>(controllerIds);
        updated.remove(playerId);
        return copy(connectionCode, markerEntityId, settings, updated);
    }

    /**
     * An out-of-range value is replaced by the default in the constructor, so callers see the
     * change only by reading the returned record.
     */
    public DisplayRecord withSessionRetentionSeconds(final long seconds)
    {
        return new DisplayRecord(id, ownerId, ownerName, name, worldName, geometry, facing, settings, connectionCode, markerEntityId, createdAtEpochMillis, locked, controllerIds, seconds);
    }

    /**
     * Keeps id, owner, names, world, geometry, facing, creation time, lock flag and retention;
     * only the four passed values change.
     */
    private DisplayRecord copy(final String code, final UUID markerId, final DisplaySettings updatedSettings, final Set<UUID> controllers)
    {
        return new DisplayRecord(id, ownerId, ownerName, name, worldName, geometry, facing, updatedSettings, code, markerId, createdAtEpochMillis, locked, controllers, sessionRetentionSeconds);
    }
}
