/*
 * Serialises the client's handshake as protocol version, Minecraft version, mod version, then a
 * count followed by that many capability names. Decoding turns every read failure into
 * IllegalArgumentException.
 */
package online.velvotor.protocol;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;

public final class HandshakeWireCodec {
    private HandshakeWireCodec() {
    }

    public static byte[] encode(HandshakeMessage message) {
        return WireFormat.encode(out -> {
            out.writeInt(message.protocolVersion());
            out.writeUTF(message.minecraftVersion());
            out.writeUTF(message.modVersion());
            // The count comes first so decode knows how many names follow; for capabilities {"a",
            // "bc"} the payload continues with 2, then 3 bytes for "a" and 4 for "bc".
            out.writeInt(message.capabilities().size());
            for (String capability : message.capabilities()) out.writeUTF(capability);
        });
    }

    public static HandshakeMessage decode(byte[] payload) {
        return WireFormat.decodeOrThrowIllegalArgument(payload, in -> {
            int protocolVersion = in.readInt();
            String minecraftVersion = in.readUTF();
            String modVersion = in.readUTF();
            int count = in.readInt();
            // A negative count is rejected outright; a count larger than the names present ends in
            // a failed read instead.
            if (count < 0) throw new IOException("Negative capability count");
            Set<String> capabilities = new LinkedHashSet<>();
            // Repeated names in a payload collapse into one entry, so the decoded set can be
            // smaller than the count.
            for (int index = 0; index < count; index++) capabilities.add(in.readUTF());
            return new HandshakeMessage(protocolVersion, minecraftVersion, modVersion, capabilities);
        });
    }
}
