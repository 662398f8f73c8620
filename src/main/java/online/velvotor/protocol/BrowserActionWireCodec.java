/*
 * Turns a browser action into a payload and back in record order: display id, type name, x, y,
 * value. Decoding must read that same order.
 */
package online.velvotor.protocol;

import java.io.IOException;

public final class BrowserActionWireCodec {
    private BrowserActionWireCodec() {
    }

    public static byte[] encode(BrowserAction action) {
        return WireFormat.encode(out -> {
            WireFormat.writeUuid(out, action.displayId());
            out.writeUTF(action.type().name());
            out.writeInt(action.x());
            out.writeInt(action.y());
            // A null value goes out as an empty string, so after a round trip it comes back as
            // empty, never as null.
            out.writeUTF(action.value() == null ? "" : action.value());
        });
    }

    public static BrowserAction decode(byte[] payload) throws IOException {
        return WireFormat.decode(payload, in -> new BrowserAction(
                WireFormat.readUuid(in),
                WireFormat.readEnum(in, BrowserActionType.class),
                in.readInt(),
                in.readInt(),
                in.readUTF()));
    }
}
