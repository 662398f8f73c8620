/*
 * Sends a control-mode step as its enum name alone; on decoding, an unknown name or a malformed
 * payload surfaces as IllegalArgumentException.
 */
package online.velvotor.protocol;

public final class ControlModeWireCodec {
    private ControlModeWireCodec() {
    }

    public static byte[] encode(ControlModeAction action) {
        return WireFormat.encode(out -> out.writeUTF(action.name()));
    }

    public static ControlModeAction decode(byte[] payload) {
        return WireFormat.decodeOrThrowIllegalArgument(payload, in -> WireFormat.readEnum(in, ControlModeAction.class));
    }
}
