/*
 * Holds the client-mod download link, join-message switch and detection timeout.
 */
package online.velvotor.paper.modlink;

public record ClientModSettings(String downloadUrl, boolean joinMessageEnabled, int detectionTimeoutSeconds) {}
