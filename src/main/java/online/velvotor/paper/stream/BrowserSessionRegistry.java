/*
 * Tracks, per display, the open page, a generation counter and a buffer length, with every method
 * synchronized on the registry.
 */
package online.velvotor.paper.stream;

import java.net.URI;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import online.velvotor.paper.display.DisplaySettings;

public final class BrowserSessionRegistry {
  public record ActiveSession(UUID displayId, URI url, long generation, int bufferSeconds) {}

  private final Map<UUID, ActiveSession> sessions = new LinkedHashMap<>();

  /**
   * Reopening a registered display bumps its generation from 1 to 2 and so on; after close, the
   * count restarts at 1. The buffer is clamped to 0..MAX_BUFFER_SECONDS, so -4 becomes 0.
   */
  public synchronized ActiveSession open(UUID displayId, URI url, int bufferSeconds) {
    long generation = sessions.containsKey(displayId)
        ? sessions.get(displayId).generation() + 1
        : 1;
    ActiveSession session = new ActiveSession(
        displayId,
        url,
        generation,
        Math.max(0, Math.min(DisplaySettings.MAX_BUFFER_SECONDS, bufferSeconds)));
    sessions.put(displayId, session);
    return session;
  }

  public synchronized Optional<ActiveSession> get(UUID displayId) {
    return Optional.ofNullable(sessions.get(displayId));
  }

  /**
   * Changes only the buffer and keeps url and generation; an unknown display yields empty and is
   * not added.
   */
  public synchronized Optional<ActiveSession> updateBuffer(
      UUID displayId, int bufferSeconds) {
    ActiveSession current = sessions.get(displayId);
    if (current == null) {
      return Optional.empty();
    }
    ActiveSession updated = new ActiveSession(
        current.displayId(),
        current.url(),
        current.generation(),
        Math.max(0, Math.min(DisplaySettings.MAX_BUFFER_SECONDS, bufferSeconds)));
    sessions.put(displayId, updated);
    return Optional.of(updated);
  }

  /**
   * Immutable copy whose iteration order need not match insertion order.
   */
  public synchronized Map<UUID, ActiveSession> snapshot() {
    return Map.copyOf(sessions);
  }

  public synchronized void close(UUID displayId) {
    sessions.remove(displayId);
  }
}
