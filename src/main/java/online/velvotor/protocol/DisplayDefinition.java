package online.velvotor.protocol;

import java.util.UUID;

/**
 * What a client needs to place a display: its block box, the side it faces and its range.
 */
public record DisplayDefinition(
        UUID displayId,
        String worldKey,
        int minX,
        int minY,
        int minZ,
        int maxX,
        int maxY,
        int maxZ,
        DisplayFacing facing,
        int interactionDistance,
        String connectionCode) {}
