/*
 * Writes a display sync message as its type name, followed for UPSERT by every definition field in
 * record order, and reads it back the same way. Encode and decode must list the fields in the same
 * order, since nothing on the wire marks where one field ends apart from writeUTF's length prefix.
 * Decoding fails with IOException on a short payload, an unknown type or facing name, or leftover
 * bytes.
 */
package online.velvotor.protocol;

import java.io.IOException;

public final class DisplaySyncWireCodec {
    private DisplaySyncWireCodec() {
    }

    public static byte[] encode(DisplaySyncMessage message) {
        return WireFormat.encode(out -> {
            out.writeUTF(message.type().name());
            // A CLEAR payload is only writeUTF of "CLEAR": two length bytes plus five characters,
            // seven bytes in all, with no definition after it.
            if (message.type() == DisplaySyncMessage.Type.CLEAR) return;
            DisplayDefinition definition = message.definition();
            WireFormat.writeUuid(out, definition.displayId());
            out.writeUTF(definition.worldKey());
            out.writeInt(definition.minX());
            out.writeInt(definition.minY());
            out.writeInt(definition.minZ());
            out.writeInt(definition.maxX());
            out.writeInt(definition.maxY());
            out.writeInt(definition.maxZ());
            out.writeUTF(definition.facing().name());
            out.writeInt(definition.interactionDistance());
            out.writeUTF(definition.connectionCode());
        });
    }

    public static DisplaySyncMessage decode(byte[] payload) throws IOException {
        return WireFormat.decode(payload, in -> {
            // The type is read first and decides the rest; after CLEAR nothing more is read, so
            // any extra bytes make WireFormat.decode throw.
            if (WireFormat.readEnum(in, DisplaySyncMessage.Type.class) == DisplaySyncMessage.Type.CLEAR) {
                return DisplaySyncMessage.clear();
            }
            // Java evaluates these arguments left to right, so the reads happen in parameter order
            // and must match the writes in encode one for one.
            return DisplaySyncMessage.upsert(new DisplayDefinition(
                    WireFormat.readUuid(in),
                    in.readUTF(),
                    in.readInt(),
                    in.readInt(),
                    in.readInt(),
                    in.readInt(),
                    in.readInt(),
                    in.readInt(),
                    WireFormat.readEnum(in, DisplayFacing.class),
                    in.readInt(),
                    in.readUTF()));
        });
    }
}
