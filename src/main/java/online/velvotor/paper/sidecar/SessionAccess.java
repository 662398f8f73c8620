/*
 * Carries a display's stream URI with its width, height and frame rate.
 */
package online.velvotor.paper.sidecar;

import java.net.URI;
import java.util.UUID;

public record SessionAccess(
    UUID displayId, URI streamUri, int width, int height, int fps) {}
