/*
 * Per-session values from health, with empty strings and zeros for absent fields.
 */
package online.velvotor.paper.sidecar;

public record SidecarSessionStatus(
    String displayId,
    String url,
    int clients,
    int width,
    int height,
    int fps,
    String audioStatus) {}
