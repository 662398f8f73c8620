package online.velvotor.protocol;

import java.io.IOException;
import java.util.UUID;

/**
 * Tells a client to stop watching one display; the payload is the display id alone.
 */
public final class SessionCloseWireCodec {
    private SessionCloseWireCodec() {
    }

    public static byte[] encode(UUID displayId) {
        return WireFormat.encode(out -> WireFormat.writeUuid(out, displayId));
    }

    public static UUID decode(byte[] payload) throws IOException {
        return WireFormat.decode(payload, WireFormat::readUuid);
    }
}
