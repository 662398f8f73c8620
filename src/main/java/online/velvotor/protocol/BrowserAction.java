/*
 * One browser input for a display, read according to its type.
 */
package online.velvotor.protocol;

import java.util.UUID;

public record BrowserAction(UUID displayId, BrowserActionType type, int x, int y, String value) {}
