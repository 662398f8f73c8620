/*
 * Snapshot of the runtime's state, progress and component versions; ready() is true only in the
 * READY state.
 */
package online.velvotor.paper.runtime;

public record RuntimeStatus(
    RuntimeState state,
    String detail,
    int progressPercent,
    String nodeVersion,
    String chromiumVersion,
    boolean ffmpegAvailable,
    String certificateSha256)
{
    public boolean ready() {
        return state == RuntimeState.READY;
    }
}
