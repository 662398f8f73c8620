/*
 * Decides when a group of viewers starts, pauses and resumes together, and which buffer length
 * they aim for. Callers report joins, readiness, underflows and interactions with timestamps, call
 * tick, and act on the returned Events. Viewers who join after start are started alone and are
 * ignored by group pauses.
 */
package online.velvotor.paper.stream;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class PlaybackGroup {
  public enum EventType {
    NONE, START_ALL, START_ONE, PAUSE_ALL, RESUME_ALL, DROP_VIEWER, TARGET_CHANGED
  }

  public record Event(EventType type, UUID playerId, int targetBufferMillis) {
    static Event none(int target) {
      return new Event(EventType.NONE, null, target);
    }
  }

  private record Viewer(boolean lateJoin, boolean ready, long waitingSinceMillis) {}

  private final Map<UUID, Viewer> viewers = new LinkedHashMap<>();
  private final int presentationBufferMillis;
  private final int interactiveBufferMillis;
  private final long timeoutMillis;
  private final long interactiveIdleMillis;
  private int targetBufferMillis;
  private boolean started;
  private boolean paused;
  /**
   * Long.MIN_VALUE means there has been no interaction yet; tick checks for it before subtracting,
   * because now minus MIN_VALUE would overflow.
   */
  private long lastInteractionMillis = Long.MIN_VALUE;

  public PlaybackGroup(
      int presentationBufferMillis,
      int interactiveBufferMillis,
      long timeoutMillis,
      long interactiveIdleMillis) {
    if (presentationBufferMillis < 0
        || interactiveBufferMillis < 0
        || timeoutMillis < 1) {
      throw new IllegalArgumentException("Invalid playback group settings");
    }
    this.presentationBufferMillis = presentationBufferMillis;
    this.interactiveBufferMillis = interactiveBufferMillis;
    this.timeoutMillis = timeoutMillis;
    this.interactiveIdleMillis = interactiveIdleMillis;
    this.targetBufferMillis = presentationBufferMillis;
  }

  /**
   * A viewer who joins after start is flagged late, so it cannot hold back or pause the others.
   */
  public synchronized void join(UUID playerId, long nowMillis) {
    viewers.put(playerId, new Viewer(started, false, nowMillis));
  }

  public synchronized void leave(UUID playerId) {
    viewers.remove(playerId);
  }

  /**
   * A late joiner is started alone and becomes a regular member. Otherwise, the first moment all
   * regular viewers are ready starts the group, or resumes it if it is paused.
   */
  public synchronized Event ready(UUID playerId, long nowMillis) {
    Viewer viewer = viewers.get(playerId);
    if (viewer == null) {
      return Event.none(targetBufferMillis);
    }
    // Stored before allReady runs, so this viewer already counts as ready.
    viewers.put(playerId, new Viewer(viewer.lateJoin, true, nowMillis));
    if (started && viewer.lateJoin) {
      viewers.put(playerId, new Viewer(false, true, nowMillis));
      return new Event(EventType.START_ONE, playerId, targetBufferMillis);
    }
    if (!started && allReady()) {
      started = true;
      return new Event(EventType.START_ALL, null, targetBufferMillis);
    }
    if (paused && allReady()) {
      paused = false;
      return new Event(EventType.RESUME_ALL, null, targetBufferMillis);
    }
    return Event.none(targetBufferMillis);
  }

  /**
   * Any regular viewer running dry pauses everyone; repeats while paused are ignored.
   */
  public synchronized Event underflow(UUID playerId, long nowMillis) {
    Viewer viewer = viewers.get(playerId);
    if (viewer == null || viewer.lateJoin || paused) {
      return Event.none(targetBufferMillis);
    }
    pauseAll(nowMillis);
    return new Event(EventType.PAUSE_ALL, null, targetBufferMillis);
  }

  /**
   * Switches to the interactive buffer and pauses so viewers refill to it. Later interactions only
   * refresh the idle clock.
   */
  public synchronized Event interaction(long nowMillis) {
    lastInteractionMillis = nowMillis;
    if (targetBufferMillis == interactiveBufferMillis) {
      return Event.none(targetBufferMillis);
    }
    targetBufferMillis = interactiveBufferMillis;
    pauseAll(nowMillis);
    return new Event(EventType.TARGET_CHANGED, null, targetBufferMillis);
  }

  public synchronized List<Event> tick(long nowMillis) {
    List<Event> events = new ArrayList<>();
    // Reverts after interactiveIdleMillis: with the last interaction at 10000 and an idle time of
    // 30000, it reverts at tick 40000.
    if (targetBufferMillis == interactiveBufferMillis
        && lastInteractionMillis != Long.MIN_VALUE
        && nowMillis - lastInteractionMillis >= interactiveIdleMillis) {
      targetBufferMillis = presentationBufferMillis;
      pauseAll(nowMillis);
      events.add(new Event(
          EventType.TARGET_CHANGED, null, targetBufferMillis));
    }
    // Iterates a copy so entries can be removed. Any unready viewer is dropped once timeoutMillis
    // has passed: with a timeout of 5000 and waiting since 1000, it goes at 6000.
    for (Map.Entry<UUID, Viewer> entry : List.copyOf(viewers.entrySet())) {
      Viewer viewer = entry.getValue();
      if (!viewer.ready && nowMillis - viewer.waitingSinceMillis >= timeoutMillis) {
        viewers.remove(entry.getKey());
        events.add(new Event(
            EventType.DROP_VIEWER, entry.getKey(), targetBufferMillis));
      }
    }
    // The empty check matters because allMatch on no viewers is true.
    if (!viewers.isEmpty() && allReady()) {
      if (!started) {
        started = true;
        events.add(new Event(EventType.START_ALL, null, targetBufferMillis));
      } else if (paused) {
        paused = false;
        events.add(new Event(EventType.RESUME_ALL, null, targetBufferMillis));
      }
    }
    return events;
  }

  public synchronized boolean started() {
    return started;
  }

  public synchronized boolean paused() {
    return paused;
  }

  public synchronized int targetBufferMillis() {
    return targetBufferMillis;
  }

  public synchronized int viewerCount() {
    return viewers.size();
  }

  /**
   * paused follows started, so a pause before start only resets readiness. Regular viewers get a
   * fresh waiting time.
   */
  private void pauseAll(long nowMillis) {
    paused = started;
    viewers.replaceAll((id, viewer) -> viewer.lateJoin
        ? viewer
        : new Viewer(false, false, nowMillis));
  }

  private boolean allReady() {
    return viewers.values().stream()
        .filter(viewer -> !viewer.lateJoin)
        .allMatch(Viewer::ready);
  }
}
