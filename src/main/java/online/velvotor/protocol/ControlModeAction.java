package online.velvotor.protocol;

/**
 * START is sent by the server, ACTIVE is the client's confirmation, STOP may come from either side.
 */
public enum ControlModeAction {
    START,
    ACTIVE,
    STOP
}
