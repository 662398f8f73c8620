/*
 * Reads blocked host rules from a JSON file in the plugin data folder and rejects any URI that is
 * not https with a host, or whose host matches a rule. The public constructor first copies the
 * bundled default file if none exists; both constructors then load the rules. A failed first load
 * only logs a warning and keeps the empty list, so then only the https and host checks apply. A
 * reload replaces the whole list at once, so each check sees either the old list or the new one.
 */
package online.velvotor.paper.web;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.logging.Logger;

import org.bukkit.plugin.java.JavaPlugin;

/** Admin-maintained website denylist read from a JSON file, reloadable at runtime. */
public final class WebsiteAllowlist {
  public static final String FILE_NAME = "blocked-websites.json";

  private final Path file;
  private final Logger logger;
  /**
   * Replaced whole and never changed in place, so readers need no lock.
   */
  private volatile List<String> rules = List.of();

  public WebsiteAllowlist(JavaPlugin plugin) {
    this.file = plugin.getDataFolder().toPath().resolve(FILE_NAME);
    this.logger = plugin.getLogger();
    if (!Files.isRegularFile(file)) {
      plugin.saveResource(FILE_NAME, false);
    }
    loadInitialRules();
  }

  WebsiteAllowlist(Path file, Logger logger) {
    this.file = file;
    this.logger = logger;
    loadInitialRules();
  }

  public boolean isAllowed(URI uri) {
    if (uri == null || !"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null) {
      return false;
    }
    // Rules are lowercased when read, so this makes matching case-insensitive.
    String host = uri.getHost().toLowerCase(Locale.ROOT);
    return rules.stream().noneMatch(rule -> matches(host, rule));
  }

  public synchronized int reload() throws IOException {
    // Assigned only after a full successful read, so a bad file leaves the current rules in place.
    List<String> updated = readRules();
    rules = updated;
    return updated.size();
  }

  public Path file() {
    return file;
  }

  List<String> readRules() throws IOException {
    String content = Files.readString(file, StandardCharsets.UTF_8);
    JsonObject root = JsonParser.parseString(content).getAsJsonObject();
    JsonElement websites = root.get("blocked-websites");
    if (websites == null || !websites.isJsonArray()) {
      throw new IllegalArgumentException("'blocked-websites' must be an array");
    }
    List<String> rules = new ArrayList<>();
    for (JsonElement element : websites.getAsJsonArray()) {
      if (!element.isJsonPrimitive() || !element.getAsJsonPrimitive().isString()) {
        throw new IllegalArgumentException("every website rule must be a string");
      }
      String rule = element.getAsString().trim().toLowerCase(Locale.ROOT);
      if (!rule.isEmpty()) rules.add(rule);
    }
    return List.copyOf(rules);
  }

  private void loadInitialRules() {
    try {
      reload();
    } catch (IOException | RuntimeException exception) {
      logger.warning("Could not read " + FILE_NAME + ": " + exception.getMessage());
    }
  }

  private static boolean matches(String host, String rule) {
    // "*.example.com" matches "example.com" and "a.example.com" but not "badexample.com", since
    // the suffix must follow a dot.
    if (rule.startsWith("*.")) {
      String suffix = rule.substring(2);
      return host.equals(suffix) || host.endsWith("." + suffix);
    }
    return host.equals(rule);
  }
}
