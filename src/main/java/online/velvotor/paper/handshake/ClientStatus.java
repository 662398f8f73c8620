/*
 * Snapshot of what is known about a player's client: a state, the handshake that produced it, and
 * a detail text. The handshake is null for WAITING and MISSING, and also for the INCOMPATIBLE
 * status that HandshakeService records when a handshake cannot be decoded.
 */
package online.velvotor.paper.handshake;

import online.velvotor.protocol.HandshakeMessage;

public record ClientStatus(State state, HandshakeMessage handshake, String detail) {
    public enum State {
        WAITING,
        COMPATIBLE,
        INCOMPATIBLE,
        MISSING
    }

    public static ClientStatus waiting() {
        return new ClientStatus(State.WAITING, null, "Handshake ausstehend");
    }

    public static ClientStatus compatible(HandshakeMessage message) {
        return new ClientStatus(State.COMPATIBLE, message, "Fabric-Mod erkannt");
    }

    public static ClientStatus incompatible(HandshakeMessage message, String detail) {
        return new ClientStatus(State.INCOMPATIBLE, message, detail);
    }

    public static ClientStatus missing() {
        return new ClientStatus(State.MISSING, null, "Kein kompatibler Fabric-Mod erkannt");
    }
}
