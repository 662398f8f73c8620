package online.velvotor.protocol;

import java.util.UUID;

/**
 * Everything a client needs to watch one display's stream: where to connect, the certificate
 * fingerprint to pin, the codecs, and where the display stands. A higher generation replaces an
 * older ticket for the same display.
 */
public record SessionTicket(
        UUID displayId,
        String streamUri,
        String certificateSha256,
        long generation,
        MediaCodec videoCodec,
        MediaCodec audioCodec,
        String url,
        boolean control,
        String worldKey,
        int minX,
        int minY,
        int minZ,
        int maxX,
        int maxY,
        int maxZ,
        DisplayFacing facing,
        int width,
        int height,
        int fps,
        int bufferSeconds) {}
