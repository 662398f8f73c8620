/*
 * Stores display records in displays.yml in the plugin data folder, one section per display id
 * under "displays". load parses each entry on its own, fills defaults for missing optional keys
 * and repairs an unusable facing, then logs and skips any entry that fails. save rebuilds the
 * whole file from the given records, so the file holds exactly what is passed in. point/setPoint
 * and controllerIds keep the key layout the same in both directions.
 */
package online.velvotor.paper.display;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;

import online.velvotor.protocol.DisplayFacing;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public final class DisplayRepository
{
    private final JavaPlugin plugin;
    private final File file;

    public DisplayRepository(final JavaPlugin plugin)
    {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "displays.yml");
    }

    public List<DisplayRecord> load()
    {
        // A missing file means no displays yet, not an error.
        if(!file.isFile()) return List.of();
        final YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
        final ConfigurationSection displays = yaml.getConfigurationSection("displays");
        if(displays == null) return List.of();
        final List<DisplayRecord> result = new ArrayList<>();
        for(final String key : displays.getKeys(false))
        {
            final ConfigurationSection section = displays.getConfigurationSection(key);
            // A key holding a plain value instead of a section is skipped without a log entry.
            if(section == null) continue;
            try
            {
                // getInt reads a missing coordinate as 0, so an absent corner yields point (0,0,0)
                // rather than an error.
                final BlockPoint first = point(section, "corner-a");
                final BlockPoint second = point(section, "corner-b");
                final UUID marker = section.isString("marker-entity") ? UUID.fromString(section.getString("marker-entity")) : null;
                final DisplayGeometry geometry = DisplayGeometry.between(first, second);
                DisplayFacing facing;
                // An unknown facing name makes valueOf throw and falls back to the geometry's
                // default. A known name that isValid rejects for this geometry is replaced the
                // same way.
                try
                {
                    facing = DisplayFacing.valueOf(section.getString("facing", DisplaySurface.defaultFacing(geometry).name()));
                }
                catch(final IllegalArgumentException ignored)
                {
                    facing = DisplaySurface.defaultFacing(geometry);
                }
                if(!DisplaySurface.isValid(geometry, facing)) facing = DisplaySurface.defaultFacing(geometry);
                // UUID.fromString throws on a malformed key or a missing owner-id, and the outer
                // catch turns that into a skipped entry. Missing settings keys take
                // DisplaySettings.DEFAULT values, both flags default to true, and a missing
                // created-at reads as 0. Retention outside 0 to 604800 is reset by the record
                // constructor.
                result.add(new DisplayRecord(
                        UUID.fromString(key),
                        UUID.fromString(section.getString("owner-id")),
                        section.getString("owner-name", "unknown"),
                        section.getString("name", "Display"),
                        section.getString("world"),
                        geometry,
                        facing,
                        DisplaySettings.stored(
                                section.getInt("settings.width", DisplaySettings.DEFAULT.width()),
                                section.getInt("settings.height", DisplaySettings.DEFAULT.height()),
                                section.getInt("settings.fps", DisplaySettings.DEFAULT.fps()),
                                section.getInt("settings.interaction-distance", DisplaySettings.DEFAULT.interactionDistance()),
                                section.getInt("settings.buffer-seconds", DisplaySettings.DEFAULT.bufferSeconds()),
                                section.getBoolean("settings.adblock-enabled", true),
                                section.getBoolean("settings.popups-enabled", true)),
                        section.getString("connection-code"),
                        marker,
                        section.getLong("created-at"),
                        section.getBoolean("locked", false),
                        controllerIds(section),
                        section.getLong("session.retention-seconds", DisplayRecord.DEFAULT_SESSION_RETENTION_SECONDS)));
            }
            catch(final Exception exception)
            {
                // Catching Exception limits a bad entry to one warning with its key, so the
                // remaining entries still load.
                plugin.getLogger().log(Level.WARNING, "Skipping invalid display " + key, exception);
            }
        }
        return result;
    }

    public void save(final Collection<DisplayRecord> records)
    {
        // A fresh configuration is used, so keys from the old file that are not written below are
        // dropped on save.
        final YamlConfiguration yaml = new YamlConfiguration();
        for(final DisplayRecord display : records)
        {
            final String path = "displays." + display.id();
            yaml.set(path + ".owner-id", display.ownerId().toString());
            yaml.set(path + ".owner-name", display.ownerName());
            yaml.set(path + ".name", display.name());
            yaml.set(path + ".world", display.worldName());
            setPoint(yaml, path + ".corner-a", display.geometry().min());
            setPoint(yaml, path + ".corner-b", display.geometry().max());
            yaml.set(path + ".facing", display.facing().name());
            yaml.set(path + ".settings.width", display.settings().width());
            yaml.set(path + ".settings.height", display.settings().height());
            yaml.set(path + ".settings.fps", display.settings().fps());
            yaml.set(path + ".settings.interaction-distance", display.settings().interactionDistance());
            yaml.set(path + ".settings.buffer-seconds", display.settings().bufferSeconds());
            yaml.set(path + ".settings.adblock-enabled", display.settings().adblockEnabled());
            yaml.set(path + ".settings.popups-enabled", display.settings().popupsEnabled());
            yaml.set(path + ".connection-code", display.connectionCode());
            // Setting null removes the key, so a display without a marker has no marker-entity
            // entry, and load's isString check reads that back as null.
            yaml.set(path + ".marker-entity", display.markerEntityId() == null ? null : display.markerEntityId().toString());
            yaml.set(path + ".created-at", display.createdAtEpochMillis());
            yaml.set(path + ".locked", display.locked());
            // Controllers are saved as UUID strings; the owner never appears, since the record
            // constructor strips it.
            yaml.set(path + ".controllers", display.controllerIds().stream().map(UUID::toString).toList());
            yaml.set(path + ".session.retention-seconds", display.sessionRetentionSeconds());
        }
        try
        {
            // The mkdirs result is ignored; if the folder is still missing, yaml.save throws
            // IOException, which is wrapped below.
            plugin.getDataFolder().mkdirs();
            yaml.save(file);
        }
        catch(final IOException exception)
        {
            // The unchecked wrapper lets DisplayService.save and every mutating method propagate
            // the failure to their caller.
            throw new IllegalStateException("Could not save Velvotor displays", exception);
        }
    }

    private static BlockPoint point(final ConfigurationSection section, final String path)
    {
        return new BlockPoint(
                section.getInt(path + ".x"),
                section.getInt(path + ".y"),
                section.getInt(path + ".z"));
    }

    private static void setPoint(final YamlConfiguration yaml, final String path, final BlockPoint point)
    {
        yaml.set(path + ".x", point.x());
        yaml.set(path + ".y", point.y());
        yaml.set(path + ".z", point.z());
    }

    private static Set<UUID> controllerIds(final ConfigurationSection section)
    {
        final LinkedHashSet<UUID> result = new LinkedHashSet<>();
        for(final String value : section.getStringList("controllers"))
        {
            // Entries that are not valid UUIDs are dropped, so the rest of the display still
            // loads.
            try { result.add(UUID.fromString(value)); } catch(final IllegalArgumentException ignored) {}
        }
        return result;
    }
}
