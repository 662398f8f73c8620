/*
 * Holds the immutable resolution, frame rate, interaction range, buffer length and two feature
 * toggles of a display, and the compact constructor rejects out-of-range values. Every shorter
 * constructor and every with-method goes through that constructor, so a derived copy is
 * revalidated and can throw IllegalArgumentException. The stored factories are the lenient path:
 * they return DEFAULT instead of throwing. resolution turns user text into a width and height pair
 * that has already been checked against the same bounds.
 */
package online.velvotor.paper.display;

import java.util.Locale;

public record DisplaySettings(
        int width,
        int height,
        int fps,
        int interactionDistance,
        int bufferSeconds,
        boolean adblockEnabled,
        boolean popupsEnabled
) {
    /**
     * Upper bound for bufferSeconds checked in the compact constructor; zero is allowed.
     */
    public static final int MAX_BUFFER_SECONDS = 30;

    /**
     * Fallback returned by the stored factories whenever validation fails; its values pass every
     * check below, so creating it cannot throw.
     */
    public static final DisplaySettings DEFAULT = new DisplaySettings(1_280, 720, 30, 64, 3, true, true);

    /**
     * The shorter constructors fill in a 3-second buffer and turn on both adblock and popups,
     * which matches DEFAULT's values.
     */
    public DisplaySettings(int width, int height, int fps, int interactionDistance) {
        this(width, height, fps, interactionDistance, 3, true, true);
    }

    public DisplaySettings(int width, int height, int fps, int interactionDistance, int bufferSeconds) {
        this(width, height, fps, interactionDistance, bufferSeconds, true, true);
    }

    public DisplaySettings(
            int width,
            int height,
            int fps,
            int interactionDistance,
            int bufferSeconds,
            boolean adblockEnabled
    ) {
        this(width, height, fps, interactionDistance, bufferSeconds, adblockEnabled, true);
    }

    /**
     * Only the numeric components are checked; the two booleans accept any value. The frame rate
     * must be one of a fixed set rather than fall in a range, so 24 or 45 fails even though both
     * lie between 15 and 60.
     */
    public DisplaySettings {
        if (width < 320 || width > 3_840 || height < 180 || height > 2_160) {
            throw new IllegalArgumentException("Die Auflösung muss zwischen 320x180 und 3840x2160 liegen.");
        }
        if (fps != 15 && fps != 30 && fps != 60) {
            throw new IllegalArgumentException("Erlaubte Bildraten sind 15, 30 oder 60 FPS.");
        }
        if (interactionDistance < 2 || interactionDistance > 128) {
            throw new IllegalArgumentException("Die Reichweite muss zwischen 2 und 128 Blöcken liegen.");
        }
        if (bufferSeconds < 0 || bufferSeconds > MAX_BUFFER_SECONDS) {
            throw new IllegalArgumentException("Der Buffer muss zwischen 0 und 30 Sekunden liegen.");
        }
    }

    /**
     * Each with-method copies every other component and goes through the validating constructor,
     * so an invalid argument throws instead of producing a copy; withFps(45), for example, throws.
     */
    public DisplaySettings withResolution(int newWidth, int newHeight) {
        return new DisplaySettings(newWidth, newHeight, fps, interactionDistance, bufferSeconds, adblockEnabled, popupsEnabled);
    }

    public DisplaySettings withFps(int newFps) {
        return new DisplaySettings(width, height, newFps, interactionDistance, bufferSeconds, adblockEnabled, popupsEnabled);
    }

    public DisplaySettings withInteractionDistance(int distance) {
        return new DisplaySettings(width, height, fps, distance, bufferSeconds, adblockEnabled, popupsEnabled);
    }

    public DisplaySettings withBufferSeconds(int seconds) {
        return new DisplaySettings(width, height, fps, interactionDistance, seconds, adblockEnabled, popupsEnabled);
    }

    public DisplaySettings withAdblockEnabled(boolean enabled) {
        return new DisplaySettings(width, height, fps, interactionDistance, bufferSeconds, enabled, popupsEnabled);
    }

    public DisplaySettings withPopupsEnabled(boolean enabled) {
        return new DisplaySettings(width, height, fps, interactionDistance, bufferSeconds, adblockEnabled, enabled);
    }

    /**
     * Any invalid value replaces the whole record with DEFAULT, not just the bad field:
     * stored(1920, 1080, 45, 64) yields 1280x720 at 30 FPS and discards the valid resolution.
     * Arguments that are not passed fall back to a 3-second buffer and both toggles on.
     */
    public static DisplaySettings stored(int width, int height, int fps, int distance) {
        return stored(width, height, fps, distance, 3);
    }

    public static DisplaySettings stored(int width, int height, int fps, int distance, int bufferSeconds) {
        try {
            return new DisplaySettings(width, height, fps, distance, bufferSeconds);
        } catch (IllegalArgumentException ignored) {
            return DEFAULT;
        }
    }

    public static DisplaySettings stored(
            int width,
            int height,
            int fps,
            int distance,
            int bufferSeconds,
            boolean adblockEnabled
    ) {
        try {
            return new DisplaySettings(width, height, fps, distance, bufferSeconds, adblockEnabled);
        } catch (IllegalArgumentException ignored) {
            return DEFAULT;
        }
    }

    public static DisplaySettings stored(
            int width,
            int height,
            int fps,
            int distance,
            int bufferSeconds,
            boolean adblockEnabled,
            boolean popupsEnabled
    ) {
        try {
            return new DisplaySettings(width, height, fps, distance, bufferSeconds, adblockEnabled, popupsEnabled);
        } catch (IllegalArgumentException ignored) {
            return DEFAULT;
        }
    }

    /**
     * Lowercases with the root locale and strips spaces, so "Full HD" and "FULLHD" both reach the
     * fullhd case; any text that is not a preset goes to parseCustom.
     */
    public static int[] resolution(String value) {
        String normalized = value.toLowerCase(Locale.ROOT).replace(" ", "");
        return switch (normalized) {
            case "360p" -> new int[] {640, 360};
            case "720p", "hd" -> new int[] {1_280, 720};
            case "1080p", "fullhd", "fhd" -> new int[] {1_920, 1_080};
            default -> parseCustom(normalized);
        };
    }

    private static int[] parseCustom(String value) {
        // The regex must match the whole string as 3 to 4 digits, an x, and 3 to 4 digits, so the
        // split below always yields two numeric parts and parseInt cannot overflow.
        if (!value.matches("\\d{3,4}x\\d{3,4}")) {
            throw new IllegalArgumentException("Nutze 360p, HD, FullHD oder <Breite>x<Höhe>.");
        }
        String[] parts = value.split("x", 2);
        int width = Integer.parseInt(parts[0]);
        int height = Integer.parseInt(parts[1]);
        // Builds a throwaway settings object only to reuse the constructor's bounds; fps 30 and
        // range 64 always pass, so only the resolution can fail. Example: "4000x2000" matches the
        // pattern but throws here because 4000 exceeds 3840.
        new DisplaySettings(width, height, 30, 64);
        return new int[] {width, height};
    }
}
