/*
 * Keeps every display in memory by id, plus the display each player is connected to, and writes
 * the full set through DisplayRepository after each change. Mutating methods follow one order:
 * replace the record in the map, save, then run the change listener, so listeners see state that
 * is already persisted. load must run before use; it removes leftover marker entities and clears
 * their ids. Connection codes stay distinct among displays, and a code is replaced after a player
 * connects with it.
 */
package online.velvotor.paper.display;

import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public final class DisplayService
{
    private final JavaPlugin plugin;
    private final DisplayRepository repository;
    private final int maxWidth;
    private final int maxHeight;
    private final int maxPerPlayer;
    private final ConnectionCodeGenerator codeGenerator = new ConnectionCodeGenerator();
    private final Map<UUID, DisplayRecord> displays = new LinkedHashMap<>();
    /**
     * Maps player id to connected display id in memory only. Entries are removed on disconnect, on
     * quit via the listener, and when the display is deleted.
     */
    private final Map<UUID, UUID> currentByPlayer = new HashMap<>();
    /**
     * A no-op default lets mutating methods call run without a null check.
     */
    private Runnable changeListener = () -> {};

    public DisplayService(
            final JavaPlugin plugin,
            final DisplayRepository repository,
            final int maxWidth,
            final int maxHeight,
            final int maxPerPlayer)
    {
        this.plugin = plugin;
        this.repository = repository;
        // Limits are clamped to width at least 1, height at least 2 and at least one display per
        // player; a configured maxHeight of 0 becomes 2.
        this.maxWidth = Math.max(1, maxWidth);
        this.maxHeight = Math.max(2, maxHeight);
        this.maxPerPlayer = Math.max(1, maxPerPlayer);
    }

    public void load()
    {
        for(DisplayRecord record : repository.load())
        {
            if(record.markerEntityId() != null)
            {
                final World markerWorld = Bukkit.getWorld(record.worldName());
                // Shifting right by 4 turns block coordinates into chunk coordinates, rounding
                // down, so x = -5 gives chunk -1. The chunk at the min corner is loaded so that an
                // old marker there can be found and removed.
                if(markerWorld != null) markerWorld.getChunkAt(record.geometry().min().x() >> 4, record.geometry().min().z() >> 4).load();
                final Entity oldMarker = Bukkit.getEntity(record.markerEntityId());
                if(oldMarker != null) oldMarker.remove();
                // The id is cleared even when no entity was found.
                record = record.withMarkerEntityId(null);
            }
            displays.put(record.id(), record);
        }
        // Saving right after loading writes the cleared marker ids and leaves out entries that
        // load skipped as invalid.
        save();
    }

    public void save()
    {
        repository.save(displays.values());
    }

    public int size()
    {
        return displays.size();
    }

    public Collection<DisplayRecord> all()
    {
        return List.copyOf(displays.values());
    }

    public void setChangeListener(final Runnable changeListener)
    {
        this.changeListener = changeListener;
    }

    public String nextDefaultName(final UUID ownerId)
    {
        // Counting owned displays lets names repeat: with Display-1 and Display-2 present and
        // Display-1 deleted, the next default is Display-2 again.
        return "Display-" + (listOwned(ownerId).size() + 1);
    }

    public DisplayRecord create(final Player owner, final String name, final String worldName, final DisplayGeometry geometry)
            throws DisplayValidationException
    {
        validate(owner, name, worldName, geometry);
        // The set holds every current code, so the new code differs from all of them. next throws
        // IllegalStateException once its attempts are used up.
        final String code = codeGenerator.next(displays.values().stream().map(DisplayRecord::connectionCode).collect(Collectors.toSet()));
        // Facing is chosen by DisplaySurface from the geometry and the owner's X and Z. A new
        // display starts unlocked, with default settings, no marker, no extra controllers and the
        // default retention.
        final DisplayRecord record = new DisplayRecord(
                UUID.randomUUID(),
                owner.getUniqueId(),
                owner.getName(),
                name.trim(),
                worldName,
                geometry,
                DisplaySurface.facingFor(geometry, owner.getLocation().getX(), owner.getLocation().getZ()),
                DisplaySettings.DEFAULT,
                code,
                null,
                System.currentTimeMillis(),
                false);
        displays.put(record.id(), record);
        save();
        changeListener.run();
        return record;
    }

    public DisplayRecord delete(final Player actor, final String query, final boolean admin)
            throws DisplayValidationException
    {
        // Non-admins search only their own displays, so a name shared with someone else's display
        // still resolves to the actor's own.
        final DisplayRecord display = findForDeletion(actor.getUniqueId(), query, admin)
                .orElseThrow(() -> new DisplayValidationException("Display nicht gefunden."));
        if(!admin && !display.ownerId().equals(actor.getUniqueId()))
            throw new DisplayValidationException("Du darfst nur eigene Displays löschen.");
        displays.remove(display.id());
        // Players connected to the deleted display are dropped, so connectedPlayers no longer
        // lists them for a removed id.
        currentByPlayer.entrySet().removeIf(entry -> entry.getValue().equals(display.id()));
        save();
        changeListener.run();
        return display;
    }

    public void connectByCode(final Player player, final String code)
    {
        // Code matching ignores case but not surrounding spaces.
        final Optional<DisplayRecord> match = displays.values().stream()
                .filter(display -> display.connectionCode().equalsIgnoreCase(code))
                .findFirst();

        if(match.isEmpty())
        {
            player.sendMessage(Component.text("Verbindungscode nicht gefunden.", NamedTextColor.RED));
            return;
        }

        // Passing true replaces a code after it is used successfully; the listener's click path
        // passes false.
        connect(player, match.get(), true);
    }

    /**
     * A locked display admits only its owner and holders of velvotor.admin; controllers are not
     * checked here. Reconnecting to the same display returns early, with no message and no code
     * rotation.
     */
    public void connect(final Player player, final DisplayRecord display, final boolean rotateCode)
    {
        if(display.locked() && !display.ownerId().equals(player.getUniqueId()) && !player.hasPermission("velvotor.admin"))
        {
            player.sendMessage(Component.text("Dieses Display ist gesperrt.", NamedTextColor.RED));
            return;
        }

        if(display.id().equals(currentByPlayer.get(player.getUniqueId())))
            return;

        currentByPlayer.put(player.getUniqueId(), display.id());
        player.sendMessage(Component.text(
                "Mit Display '" + display.name() + "' von " + display.ownerName() + " verbunden.",
                NamedTextColor.GREEN));

        if(rotateCode)
            rotateConnectionCode(display);
    }

    public Optional<DisplayRecord> current(final Player player)
    {
        // A connection whose display is no longer in the map comes back empty through
        // displays::get.
        return Optional.ofNullable(currentByPlayer.get(player.getUniqueId())).map(displays::get);
    }

    public List<Player> connectedPlayers(final UUID displayId)
    {
        // Bukkit.getPlayer returns null for offline players, and those entries are filtered out.
        return currentByPlayer.entrySet().stream()
                .filter(entry -> entry.getValue().equals(displayId))
                .map(entry -> Bukkit.getPlayer(entry.getKey()))
                .filter(Objects::nonNull)
                .toList();
    }

    public Optional<DisplayRecord> findVisible(final Player player, final String query)
    {
        // Locked displays are visible only to the owner and admins; controllers are not
        // considered.
        return findByQuery(query).filter(display -> !display.locked()
                || display.ownerId().equals(player.getUniqueId())
                || player.hasPermission("velvotor.admin"));
    }

    public Optional<DisplayRecord> findById(final UUID id)
    {
        return Optional.ofNullable(displays.get(id));
    }

    public DisplayRecord updateSettings(final UUID displayId, final DisplaySettings settings)
    {
        final DisplayRecord current = displays.get(displayId);
        if(current == null) throw new IllegalArgumentException("Display nicht gefunden.");
        final DisplayRecord updated = current.withSettings(settings);
        displays.put(displayId, updated);
        save();
        changeListener.run();
        return updated;
    }

    public DisplayRecord grantController(final UUID displayId, final UUID playerId)
    {
        final DisplayRecord current = requireDisplay(displayId);
        final DisplayRecord updated = current.withController(playerId);
        displays.put(displayId, updated);
        save();
        changeListener.run();
        return updated;
    }

    public DisplayRecord revokeController(final UUID displayId, final UUID playerId)
    {
        final DisplayRecord current = requireDisplay(displayId);
        final DisplayRecord updated = current.withoutController(playerId);
        displays.put(displayId, updated);
        save();
        changeListener.run();
        return updated;
    }

    /**
     * Seconds outside 0 to 604800 are stored as the default by the record constructor, and that
     * value is saved and returned.
     */
    public DisplayRecord updateSessionRetention(final UUID displayId, final long seconds)
    {
        final DisplayRecord current = requireDisplay(displayId);
        final DisplayRecord updated = current.withSessionRetentionSeconds(seconds);
        displays.put(displayId, updated);
        save();
        changeListener.run();
        return updated;
    }

    public Optional<DisplayRecord> findAt(final String worldName, final BlockPoint point, final BlockFace face)
    {
        // Facing must equal the clicked block face by enum name, so only clicks on the display's
        // front side match. When displays overlap, the first in insertion order wins.
        return displays.values().stream()
                .filter(display -> display.worldName().equals(worldName))
                .filter(display -> display.geometry().contains(point))
                .filter(display -> display.facing().name().equals(face.name()))
                .findFirst();
    }

    public List<DisplayRecord> listOwned(final UUID ownerId)
    {
        // Sorted oldest first; sorting an ordered stream is stable, so equal timestamps keep map
        // insertion order.
        return displays.values().stream()
                .filter(display -> display.ownerId().equals(ownerId))
                .sorted(Comparator.comparing(DisplayRecord::createdAtEpochMillis))
                .toList();
    }

    public void disconnect(final UUID playerId)
    {
        // Removing a player with no connection has no effect.
        currentByPlayer.remove(playerId);
    }

    private void validate(
            final Player owner,
            final String name,
            final String worldName,
            final DisplayGeometry geometry)
            throws DisplayValidationException
    {
        if(!owner.getWorld().getName().equals(worldName))
            throw new DisplayValidationException("Das Display muss in deiner aktuellen Welt liegen.");
        // Length is checked on the untrimmed name, so leading and trailing spaces count toward 32
        // even though create stores the trimmed name.
        if(name == null || name.isBlank() || name.length() > 32)
            throw new DisplayValidationException("Der Displayname muss 1 bis 32 Zeichen lang sein.");
        if(geometry.width() > maxWidth || geometry.height() > maxHeight)
            throw new DisplayValidationException(
                    "Das Display darf maximal " + maxWidth + "x" + maxHeight + " Blöcke groß sein.");
        // With a limit of 3, the check fails once three exist, so a fourth creation is rejected.
        if(listOwned(owner.getUniqueId()).size() >= maxPerPlayer)
            throw new DisplayValidationException("Du hast dein Displaylimit von " + maxPerPlayer + " erreicht.");
        final World world = owner.getWorld();
        // Max height is exclusive: with a world max of 320, y 319 is the highest allowed block.
        if(geometry.min().y() < world.getMinHeight() || geometry.max().y() >= world.getMaxHeight())
            throw new DisplayValidationException("Die Auswahl liegt außerhalb der Bauhöhe dieser Welt.");
    }

    private DisplayRecord requireDisplay(final UUID displayId)
    {
        final DisplayRecord display = displays.get(displayId);
        if(display == null) throw new IllegalArgumentException("Display nicht gefunden.");
        return display;
    }

    private Optional<DisplayRecord> findByQuery(final String query)
    {
        // Code and id comparisons use the raw query, while the name comparison uses the trimmed
        // lowercase form. On any clash among codes, ids or names, the first display in insertion
        // order is returned.
        final String normalized = query.trim().toLowerCase(Locale.ROOT);
        return displays.values().stream()
                .filter(display -> display.connectionCode().equalsIgnoreCase(query)
                        || display.id().toString().equalsIgnoreCase(query)
                        || display.name().toLowerCase(Locale.ROOT).equals(normalized))
                .findFirst();
    }

    private Optional<DisplayRecord> findForDeletion(final UUID actorId, final String query, final boolean admin)
    {
        final String normalized = query.trim().toLowerCase(Locale.ROOT);
        return displays.values().stream()
                .filter(display -> admin || display.ownerId().equals(actorId))
                .filter(display -> display.connectionCode().equalsIgnoreCase(query)
                        || display.id().toString().equalsIgnoreCase(query)
                        || display.name().toLowerCase(Locale.ROOT).equals(normalized))
                .findFirst();
    }

    private void rotateConnectionCode(final DisplayRecord display)
    {
        // The display's own code is excluded, so the generator avoids every other display's code
        // but may return the same code again.
        final Set<String> existing = displays.values().stream()
                .filter(other -> !other.id().equals(display.id()))
                .map(DisplayRecord::connectionCode)
                .collect(Collectors.toSet());
        // Saving happens here because a code change is persistent; connections themselves are kept
        // only in memory.
        final DisplayRecord updated = display.withConnectionCode(codeGenerator.next(existing));
        displays.put(updated.id(), updated);
        save();
        changeListener.run();
    }
}
