/*
 * Names the runtime's possible states: setup phases, readiness, failure and shutdown.
 */
package online.velvotor.paper.runtime;

public enum RuntimeState {
    IDLE,
    DOWNLOADING_NODE,
    INSTALLING_WORKER,
    DOWNLOADING_CHROMIUM,
    STARTING,
    READY,
    FAILED,
    STOPPED
}
