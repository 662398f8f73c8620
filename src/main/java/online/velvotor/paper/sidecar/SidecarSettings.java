/*
 * Reads the sidecar section of the plugin configuration into an immutable record, filling in
 * defaults for missing keys.
 */
package online.velvotor.paper.sidecar;

import java.net.URI;
import java.time.Duration;

import org.bukkit.configuration.file.FileConfiguration;

public record SidecarSettings(
    boolean enabled,
    URI baseUri,
    URI publicStreamUri,
    String secret,
  URI defaultUrl,
    int width,
    int height,
    int fps,
    Duration timeout) {
  /**
   * Every URI is parsed first, so a malformed one fails even when the sidecar is disabled. Secret
   * length and URI schemes are checked only when it is enabled.
   */
  public static SidecarSettings fromConfig(FileConfiguration config) {
    boolean enabled = config.getBoolean("sidecar.enabled", false);
    URI baseUri = uri(config.getString("sidecar.base-url", "http://127.0.0.1:8765"), "sidecar.base-url");
    URI streamUri = uri(config.getString(
      "sidecar.public-stream-url", "ws://127.0.0.1:8765/v1/stream"),
      "sidecar.public-stream-url");
    URI defaultUrl =
      uri(config.getString("sidecar.default-url", "https://example.com"), "sidecar.default-url");
    String secret = config.getString("sidecar.secret", "");
    // The secret needs at least 32 characters; it is sent as the bearer token.
    if (enabled && secret.length() < 32) {
      throw new IllegalArgumentException("sidecar.secret must contain at least 32 characters");
    }
    if (enabled && !"http".equalsIgnoreCase(baseUri.getScheme()) && !"https".equalsIgnoreCase(baseUri.getScheme())) {
      throw new IllegalArgumentException("sidecar.base-url must use http or https");
    }
    if (enabled && !"ws".equalsIgnoreCase(streamUri.getScheme()) && !"wss".equalsIgnoreCase(streamUri.getScheme())) {
      throw new IllegalArgumentException("sidecar.public-stream-url must use ws or wss");
    }
    // The timeout is clamped to at least one second, so a configured 0 or -5 yields 1 second.
    return new SidecarSettings(enabled, baseUri, streamUri, secret,
        defaultUrl,
        config.getInt("sidecar.default-width", 1280),
        config.getInt("sidecar.default-height", 720),
        config.getInt("sidecar.default-fps", 30),
        Duration.ofSeconds(
            Math.max(1, config.getInt("sidecar.request-timeout-seconds", 15))));
  }

  /**
   * Rethrows a parse failure with the config key in the message, so the error says which setting
   * is wrong.
   */
  private static URI uri(String value, String name) {
    try {
      return URI.create(value);
    } catch (IllegalArgumentException exception) {
      throw new IllegalArgumentException(name + " is invalid", exception);
    }
  }
}
