/*
 * Talks to a separate sidecar service over HTTP/1.1 and JSON, and returns CompletableFutures so
 * callers never block on the network. Requests are built by request, which adds the configured
 * timeout and bearer secret. They are checked by send, which turns any non-2xx status into a
 * SidecarException carrying the service's error text. health skips the secret header, and
 * deleteSession reads the status itself. Failed futures can be passed to errorMessage to get a
 * short text for the user.
 */
package online.velvotor.paper.sidecar;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.net.ConnectException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;

public final class SidecarClient {
  private final SidecarSettings settings;
  private final HttpClient httpClient;
  private final Gson gson;

  /**
   * The connect timeout is the same as the per-request timeout from the settings.
   */
  public SidecarClient(SidecarSettings settings) {
    this(
        settings,
        HttpClient.newBuilder()
            .version(HttpClient.Version.HTTP_1_1)
            .connectTimeout(settings.timeout())
            .build(),
        new Gson());
  }

  SidecarClient(SidecarSettings settings, HttpClient httpClient, Gson gson) {
    this.settings = settings;
    this.httpClient = httpClient;
    this.gson = gson;
  }

  public boolean enabled() {
    return settings.enabled();
  }

  public URI defaultUrl() {
    return settings.defaultUrl();
  }

  /**
   * Queries /health and reduces the JSON to a SidecarStatus. A missing version becomes a fixed
   * placeholder, and a missing sessions or streamPort becomes 0. The session count is the array
   * length, so a body of {"sessions":[{},{}]} gives 2 sessions whose fields are empty strings and
   * zeros.
   */
  public CompletableFuture<SidecarStatus> health() {
    HttpRequest request =
        HttpRequest.newBuilder(resolve("/health"))
            .timeout(settings.timeout())
            .GET()
            .build();
    return send(request).thenApply(response -> {
      JsonObject json = gson.fromJson(response.body(), JsonObject.class);
      String version = json != null && json.has("version")
          ? json.get("version").getAsString()
          : "unbekannt";
      int sessions = json != null
          && json.has("sessions")
          && json.get("sessions").isJsonArray()
          ? json.getAsJsonArray("sessions").size()
          : 0;
      int streamPort = json != null && json.has("streamPort")
          ? json.get("streamPort").getAsInt()
          : 0;
      List<SidecarSessionStatus> details = new ArrayList<>();
      if (sessions > 0) {
        JsonArray array = json.getAsJsonArray("sessions");
        for (JsonElement element : array) {
          JsonObject value = element.getAsJsonObject();
          details.add(new SidecarSessionStatus(
              text(value, "displayId"),
              text(value, "url"),
              number(value, "clients"),
              number(value, "width"),
              number(value, "height"),
              number(value, "fps"),
              text(value, "audioStatus")));
        }
      }
      return new SidecarStatus(version, sessions, streamPort, details);
    });
  }

  /**
   * Reads a field as a string, treating both an absent key and a JSON null as the empty string.
   */
  private static String text(JsonObject value, String name) {
    return value.has(name) && !value.get(name).isJsonNull()
        ? value.get(name).getAsString()
        : "";
  }

  /**
   * Same rule as text for integers: absent or null yields 0.
   */
  private static int number(JsonObject value, String name) {
    return value.has(name) && !value.get(name).isJsonNull()
        ? value.get(name).getAsInt()
        : 0;
  }

  /**
   * Unwraps CompletionException and ExecutionException layers, which wrap exceptions thrown inside
   * future stages, then maps the real cause to a message. A refused connection and a timeout get
   * fixed texts; anything else gets its own message or, when that is null or blank, its simple
   * class name.
   */
  public String errorMessage(Throwable error) {
    Throwable cause = error;
    // Stops at a wrapper with no cause, so the loop always ends on a non-null throwable.
    while (cause.getCause() != null
        && (cause instanceof CompletionException
            || cause instanceof ExecutionException)) {
      cause = cause.getCause();
    }
    if (cause instanceof ConnectException) {
      return "Sidecar unter " + settings.baseUri() + " ist nicht erreichbar.";
    }
    if (cause instanceof HttpTimeoutException) {
      return "Sidecar antwortet nicht rechtzeitig.";
    }
    String message = cause.getMessage();
    return message == null || message.isBlank() ? cause.getClass().getSimpleName() : message;
  }

  /**
   * Through the overloads below, defaults to a 3-second buffer, adblock off and popups on.
   */
  public CompletableFuture<Void> upsertSession(
      UUID displayId, URI url, int width, int height, int fps) {
    return upsertSession(displayId, url, width, height, fps, 3);
  }

  public CompletableFuture<Void> upsertSession(
      UUID displayId,
      URI url,
      int width,
      int height,
      int fps,
      int bufferSeconds) {
    return upsertSession(displayId, url, width, height, fps, bufferSeconds, false, true);
  }

  public CompletableFuture<Void> upsertSession(
      UUID displayId,
      URI url,
      int width,
      int height,
      int fps,
      int bufferSeconds,
      boolean adblockEnabled) {
    return upsertSession(
        displayId, url, width, height, fps, bufferSeconds, adblockEnabled, true);
  }

  /**
   * The response body is discarded, so success means only that a 2xx status came back.
   */
  public CompletableFuture<Void> upsertSession(
      UUID displayId,
      URI url,
      int width,
      int height,
      int fps,
      int bufferSeconds,
      boolean adblockEnabled,
      boolean popupsEnabled) {
    SessionRequest body = new SessionRequest(
        displayId.toString(),
        url.toString(),
        width,
        height,
        fps,
        bufferSeconds,
        adblockEnabled,
        popupsEnabled);
    return post("/v1/sessions", body).thenApply(ignored -> null);
  }

  public CompletableFuture<SessionAccess> createAccess(
      UUID displayId, UUID playerId, boolean control, int width, int height, int fps) {
    List<String> scopes = control
        ? List.of("view", "control")
        : List.of("view");
    TokenRequest body = new TokenRequest(
        displayId.toString(), playerId.toString(), scopes);
    return post("/v1/tokens", body).thenApply(response -> {
        JsonObject json = gson.fromJson(response, JsonObject.class);
        // A 2xx reply without a token field fails the future instead of yielding an unusable URI.
        if (json == null || !json.has("token")) {
          throw new SidecarException("Sidecar response did not contain a token");
        }
        String token = json.get("token").getAsString();
        String separator = settings.publicStreamUri().getRawQuery() == null ? "?" : "&";
        URI streamUri = URI.create(settings.publicStreamUri()
            + separator + "token=" + URLEncoder.encode(token, StandardCharsets.UTF_8));
        return new SessionAccess(displayId, streamUri, width, height, fps);
      });
  }

  /**
   * Completes true when the session was removed (200) and false when the sidecar did not know it
   * (404); any other status fails the future. The status is read here rather than through send,
   * since send would reject 404.
   */
  public CompletableFuture<Boolean> deleteSession(UUID displayId, boolean deleteProfile) {
    URI uri = resolve("/v1/sessions/" + displayId + "?deleteProfile=" + deleteProfile);
    HttpRequest request = request(uri).DELETE().build();
    return httpClient.sendAsync(request, HttpResponse.BodyHandlers.ofString())
        .thenApply(response -> {
          if (response.statusCode() == 200) {
            return true;
          }
          if (response.statusCode() == 404) {
            return false;
          }
          throw new SidecarException(sidecarHttpError(response.statusCode(), response.body()));
        });
  }

  public CompletableFuture<Void> reloadAudio(UUID displayId) {
    return post("/v1/sessions/" + displayId + "/audio/reload", new AudioReloadRequest())
        .thenApply(ignored -> null);
  }

  /**
   * The boxed parameters allow partial updates: with the default Gson, a null field is left out of
   * the JSON body.
   */
  public CompletableFuture<Void> updateLiveSettings(
      UUID displayId,
      Integer bufferSeconds,
      Boolean adblockEnabled,
      Boolean popupsEnabled) {
    return post(
            "/v1/sessions/" + displayId + "/settings",
            new LiveSettingsRequest(bufferSeconds, adblockEnabled, popupsEnabled))
        .thenApply(ignored -> null);
  }

  private CompletableFuture<String> post(String path, Object value) {
    HttpRequest request = request(resolve(path))
        .header("content-type", "application/json")
        .POST(HttpRequest.BodyPublishers.ofString(gson.toJson(value)))
        .build();
    return send(request).thenApply(HttpResponse::body);
  }

  /**
   * A non-2xx response becomes a SidecarException, which reaches callers wrapped in a
   * CompletionException.
   */
  private CompletableFuture<HttpResponse<String>> send(HttpRequest request) {
    return httpClient
        .sendAsync(request, HttpResponse.BodyHandlers.ofString())
        .thenApply(response -> {
          if (response.statusCode() < 200 || response.statusCode() >= 300) {
            throw new SidecarException(
                sidecarHttpError(response.statusCode(), response.body()));
          }
          return response;
        });
  }
  /**
   * Prefers the error field of a JSON body: {"error":"not found"} with 404 gives "Sidecar returned
   * HTTP 404: not found". A body that does not parse as such JSON is shown as is.
   */
  private String sidecarHttpError(int statusCode, String body) {
    String detail = body == null ? "" : body;
    try {
      JsonObject json = gson.fromJson(detail, JsonObject.class);
      if (json != null && json.has("error") && !json.get("error").isJsonNull()) {
        detail = json.get("error").getAsString();
      }
    } catch (Exception ignored) {}
    return "Sidecar returned HTTP " + statusCode + ": " + detail;
  }


  private HttpRequest.Builder request(URI uri) {
    return HttpRequest.newBuilder(uri)
        .timeout(settings.timeout())
        .header("authorization", "Bearer " + settings.secret());
  }

  private URI resolve(String path) {
    String base = settings.baseUri().toString().replaceAll("/+$", "");
    return URI.create(base + path);
  }

  private record SessionRequest(
      String displayId,
      String url,
      int width,
      int height,
      int fps,
      int bufferSeconds,
      boolean adblockEnabled,
      boolean popupsEnabled) {}

  private record TokenRequest(
      String displayId, String playerId, List<String> scopes) {}

  /**
   * Serializes to an empty JSON object, giving the reload POST a body.
   */
  private record AudioReloadRequest() {}

  private record LiveSettingsRequest(
      Integer bufferSeconds, Boolean adblockEnabled, Boolean popupsEnabled) {}
}
