/*
 * Writes a session ticket field by field in record order and reads it back in that same order.
 * Besides the strings, the payload holds 65 fixed bytes: 16 for the UUID, 8 for the generation, 1
 * for the control flag and 40 for ten ints. It holds seven length-prefixed strings: stream URI,
 * certificate fingerprint, both codec names, URL, world key and facing name. Decoding throws
 * IOException on a short payload, an unknown codec or facing name, or bytes left over.
 */
package online.velvotor.protocol;

import java.io.IOException;

public final class SessionTicketWireCodec {
    private SessionTicketWireCodec() {
    }

    public static byte[] encode(SessionTicket ticket) {
        return WireFormat.encode(out -> {
            WireFormat.writeUuid(out, ticket.displayId());
            out.writeUTF(ticket.streamUri());
            out.writeUTF(ticket.certificateSha256());
            out.writeLong(ticket.generation());
            // Video and audio codec share one enum and are told apart only by position, so
            // swapping these two writes would silently swap them on decode.
            out.writeUTF(ticket.videoCodec().name());
            out.writeUTF(ticket.audioCodec().name());
            out.writeUTF(ticket.url());
            out.writeBoolean(ticket.control());
            out.writeUTF(ticket.worldKey());
            out.writeInt(ticket.minX());
            out.writeInt(ticket.minY());
            out.writeInt(ticket.minZ());
            out.writeInt(ticket.maxX());
            out.writeInt(ticket.maxY());
            out.writeInt(ticket.maxZ());
            out.writeUTF(ticket.facing().name());
            out.writeInt(ticket.width());
            out.writeInt(ticket.height());
            out.writeInt(ticket.fps());
            out.writeInt(ticket.bufferSeconds());
        });
    }

    public static SessionTicket decode(byte[] payload) throws IOException {
        // Java evaluates constructor arguments left to right, so this list must follow encode's
        // write order exactly.
        return WireFormat.decode(payload, in -> new SessionTicket(
                WireFormat.readUuid(in),
                in.readUTF(),
                in.readUTF(),
                in.readLong(),
                WireFormat.readEnum(in, MediaCodec.class),
                WireFormat.readEnum(in, MediaCodec.class),
                in.readUTF(),
                in.readBoolean(),
                in.readUTF(),
                in.readInt(),
                in.readInt(),
                in.readInt(),
                in.readInt(),
                in.readInt(),
                in.readInt(),
                WireFormat.readEnum(in, DisplayFacing.class),
                in.readInt(),
                in.readInt(),
                in.readInt(),
                in.readInt()));
    }
}
