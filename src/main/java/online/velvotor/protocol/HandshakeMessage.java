package online.velvotor.protocol;

import java.util.Set;

/**
 * Sent by the client mod after joining. Capabilities are free-form feature names.
 */
public record HandshakeMessage(int protocolVersion, String minecraftVersion, String modVersion, Set<String> capabilities) {
    public static final int PROTOCOL_VERSION = 1;
    public static final String MINECRAFT_VERSION = "1.21.11";

    public HandshakeMessage {
        capabilities = Set.copyOf(capabilities);
    }

    public boolean isCompatible() {
        return protocolVersion == PROTOCOL_VERSION && MINECRAFT_VERSION.equals(minecraftVersion);
    }
}
