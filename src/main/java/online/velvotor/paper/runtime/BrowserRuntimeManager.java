/*
 * Prepares and runs a local Node-based browser worker for a Paper plugin. It detects the OS and
 * CPU, then gets a Node runtime, either from a configured path or from a checksum-verified
 * download. It copies the bundled worker scripts out of the plugin jar, runs npm install, installs
 * Playwright Chromium and self-tests Chromium and FFmpeg. Finally it launches the worker and polls
 * its health endpoint. The steps run one after another on a single daemon executor thread and
 * publish progress by replacing the shared status reference, which status() reads and may
 * downgrade to FAILED once the worker process has died. Marker files under the runtime folder let
 * later preparations skip npm and Chromium installs, and every child command goes through
 * runCapture, which enforces a deadline, logs progress and kills the process tree on timeout.
 */
package online.velvotor.paper.runtime;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermission;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Comparator;
import java.util.Deque;
import java.util.EnumSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.compressors.xz.XZCompressorInputStream;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Holds at most one worker Process and one preparation future at a time; close() tears down both
 * the worker and the setup thread.
 */
public final class BrowserRuntimeManager implements AutoCloseable {
    /**
     * Used when runtime.node-version is not set; the version picks both the extracted folder name
     * and the archive fetched.
     */
    private static final String DEFAULT_NODE_VERSION = "22.17.0";
    /**
     * Part of the npm marker file name, so a different value makes the next preparation wipe
     * node_modules and rerun npm install.
     */
    private static final String WORKER_VERSION = "0.5.0-alpha.1";
    /**
     * Part of the Chromium and Linux-dependency marker names, and the fallback version label when
     * the self-test JSON has no chromiumVersion.
     */
    private static final String PLAYWRIGHT_VERSION = "1.61.1";
    /**
     * Matches command progress text such as "45% of 150.2 MiB": group 1 is the percent, group 2
     * the size with a dot or comma decimal, group 3 the unit.
     */
    private static final Pattern DOWNLOAD_PERCENT =
        Pattern.compile("(?i)(\\d{1,3})%\\s+of\\s+([0-9]+(?:[.,][0-9]+)?)\\s*(KiB|MiB|GiB)");
    /**
     * Copied from the plugin jar under "velvotor-worker/" on every preparation. A missing entry
     * aborts setup.
     */
    private static final List<String> WORKER_RESOURCES = List.of(
        "package.json",
        "src/adblock.js",
        "src/config.js",
        "src/runtime-check.js",
        "src/server.js",
        "src/session-manager.js",
        "src/token.js"
    );
    private final JavaPlugin plugin;
    /**
     * Absolute, normalized "runtime" folder inside the plugin data folder; Node, the worker,
     * browsers, npm cache, TLS and adblock cache all live below it.
     */
    private final Path root;
    /**
     * Shared by the checksum fetch, the archive download and health polling; follows ordinary
     * redirects and allows 20 seconds to connect.
     */
    private final HttpClient http = HttpClient.newBuilder()
        .followRedirects(HttpClient.Redirect.NORMAL)
        .connectTimeout(Duration.ofSeconds(20))
        .build();
    /**
     * One daemon thread runs every preparation, so setup sequences on this executor never overlap
     * and the thread does not keep the JVM alive.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "Velvotor runtime setup");
        thread.setDaemon(true);
        return thread;
    });
    private final AtomicReference<RuntimeStatus> status =
        new AtomicReference<>(new RuntimeStatus(RuntimeState.IDLE, "Nicht gestartet", 0, "", "", false, ""));
    /**
     * Volatile so status() and waitUntilHealthy see the process assigned by startWorker or cleared
     * by stopWorker from other threads.
     */
    private volatile Process worker;
    /**
     * Last preparation future; prepare() hands it back unchanged while it is still running.
     */
    private volatile CompletableFuture<RuntimeStatus> preparation;
    /**
     * Keeps the newest 30 non-blank lines the worker printed, used to explain startup failures and
     * unexpected exits.
     */
    private final WorkerLogBuffer workerLog = new WorkerLogBuffer(30);

    public BrowserRuntimeManager(JavaPlugin plugin) {
        this.plugin = plugin;
        this.root = plugin.getDataFolder().toPath().toAbsolutePath().normalize().resolve("runtime");
    }

    /**
     * Synchronized so two callers cannot both see no running preparation and start two. A call
     * while one runs gets the same future; a call after it finished starts a fresh sequence that
     * first stops any running worker. Exceptions inside the task become a FAILED status, so
     * callers read the outcome from the returned status rather than from an exceptionally
     * completed future.
     */
    public synchronized CompletableFuture<RuntimeStatus> prepare() {
        if (preparation != null && !preparation.isDone()) {
            return preparation;
        }
        preparation = CompletableFuture.supplyAsync(() -> {
            try {
                // Stops the old worker first so its ports and files are released before
                // reinstalling and restarting.
                stopWorker();
                Files.createDirectories(root);
                RuntimePlatform platform = detectPlatform(System.getProperty("os.name"), System.getProperty("os.arch"));
                // Order matters: Node runs npm, npm installs the FFmpeg and Playwright packages
                // the next two steps look for, and the worker only starts after the Chromium
                // self-test passed.
                Path node = resolveNode(platform);
                Path workerDirectory = installWorker(node, platform);
                // Returns true or throws, so a missing or broken FFmpeg fails the whole
                // preparation.
                boolean ffmpeg = ffmpegAvailable(workerDirectory, platform);
                String chromiumVersion = installChromium(node, workerDirectory, platform);
                String certificate = startWorker(node, workerDirectory);
                RuntimeStatus ready = new RuntimeStatus(
                    RuntimeState.READY,
                    "Browser-Worker läuft",
                    100,
                    nodeVersion(node),
                    chromiumVersion,
                    ffmpeg,
                    certificate
                );
                // The READY status carries versions and the worker's certificate fingerprint;
                // status() keeps returning it while the process stays alive.
                status.set(ready);
                return ready;
            } catch (Exception exception) {
                plugin.getLogger().severe("Velvotor runtime setup failed: " + exception.getMessage());
                RuntimeStatus failed = new RuntimeStatus(
                    RuntimeState.FAILED,
                    exception.getMessage() == null ? exception.getClass().getSimpleName() : exception.getMessage(),
                    0,
                    "",
                    "",
                    false,
                    ""
                );
                status.set(failed);
                return failed;
            }
        }, executor);
        return preparation;
    }

    /**
     * Reads the worker field and the status once each, so a concurrent change cannot mix values.
     * When value.ready() holds but the process is null or dead, it builds a FAILED status with the
     * exit code and the last logged line while keeping versions and fingerprint. Example: a worker
     * that exited with code 1 after printing "boom" yields "Browser-Worker wurde unerwartet
     * beendet (Exitcode 1): boom".
     */
    public RuntimeStatus status() {
        Process current = worker;
        RuntimeStatus value = status.get();
        if (value.ready() && (current == null || !current.isAlive())) {
            // Here the process is not alive, so exitCode yields its real code; null only when no
            // process exists.
            Integer exitCode = current == null ? null : exitCode(current);
            String detail = "Browser-Worker wurde unerwartet beendet"
                + (exitCode == null ? "" : " (Exitcode " + exitCode + ")")
                + lastWorkerLineSuffix(workerLog.snapshot());
            RuntimeStatus failed = new RuntimeStatus(
                RuntimeState.FAILED,
                detail,
                0,
                value.nodeVersion(),
                value.chromiumVersion(),
                value.ffmpegAvailable(),
                value.certificateSha256()
            );
            // compareAndSet keeps a newer status written meanwhile by a preparation; the re-read
            // returns whichever value won.
            status.compareAndSet(value, failed);
            return status.get();
        }
        return value;
    }

    /**
     * Three sources in order: an explicit runtime.node-path used as given (it must be a regular
     * file, no version check), an already extracted download reused after a version check, or a
     * fresh download when runtime.auto-download is on (default true). Example: version 22.17.0 on
     * linux-x64 looks for runtime/node-v22.17.0-linux-x64/bin/node.
     */
    private Path resolveNode(RuntimePlatform platform) throws Exception {
        FileConfiguration config = plugin.getConfig();
        // Empty or whitespace-only config counts as unset.
        String configured = config.getString("runtime.node-path", "").trim();
        if (!configured.isEmpty()) {
            Path path = Path.of(configured).toAbsolutePath().normalize();
            if (!Files.isRegularFile(path)) {
                throw new IOException("runtime.node-path existiert nicht");
            }
            return path;
        }
        String version = config.getString("runtime.node-version", DEFAULT_NODE_VERSION);
        Path directory = root.resolve("node-v" + version + "-" + platform.nodePlatform());
        // The Windows archive puts node.exe at its top folder, the others put node under bin.
        Path executable = platform.windows() ? directory.resolve("node.exe") : directory.resolve("bin/node");
        if (Files.isRegularFile(executable)) {
            // Reapplies execute permission before running the binary; where POSIX permissions are
            // unsupported this silently does nothing.
            markExecutable(executable);
            verifyNode(executable);
            return executable;
        }
        if (!config.getBoolean("runtime.auto-download", true)) {
            throw new IOException("Node fehlt und runtime.auto-download ist ausgeschaltet");
        }
        update(RuntimeState.DOWNLOADING_NODE, "Node " + version + " wird geladen", 5);
        downloadNode(version, directory, platform);
        // The download step moves only the expected top folder, so this catches an archive laid
        // out differently.
        if (!Files.isRegularFile(executable)) {
            throw new IOException("Node-Archiv enthielt keine ausführbare Datei");
        }
        markExecutable(executable);
        verifyNode(executable);
        return executable;
    }

    /**
     * Fetches SHASUMS256.txt first and takes the digest from the line ending in two spaces plus
     * the archive name. Example: for linux x64 the name is "node-v22.17.0-linux-x64.tar.xz" and
     * the first 64 characters of its line are the expected hex. A mismatch deletes the archive and
     * aborts before extraction. Extraction goes to a scratch folder, and then the expected top
     * folder replaces the target.
     */
    private void downloadNode(String version, Path target, RuntimePlatform platform) throws Exception {
        String archiveName = "node-v" + version + "-" + platform.nodeArchiveSuffix();
        URI base = URI.create("https://nodejs.org/dist/v" + version + "/");
        String sums = getText(base.resolve("SHASUMS256.txt"));
        String expected = sums.lines()
            .map(String::trim)
            .filter(line -> line.endsWith("  " + archiveName))
            .map(line -> line.substring(0, 64))
            .findFirst()
            .orElseThrow(() -> new IOException("Keine SHA-256-Summe für " + archiveName));
        // The archive is stored directly in root and removed after a successful extraction.
        Path archive = root.resolve(archiveName);
        download(base.resolve(archiveName), archive, "Node " + version);
        String actual = sha256(archive);
        if (!expected.equalsIgnoreCase(actual)) {
            Files.deleteIfExists(archive);
            throw new IOException("SHA-256-Prüfung für Node ist fehlgeschlagen");
        }

        Path temporary = root.resolve("node-extract");
        // Clears leftovers of an interrupted earlier extraction so stale files cannot mix in.
        deleteTree(temporary);
        Files.createDirectories(temporary);
        if (platform.windows()) {
            extractZip(archive, temporary);
        } else {
            extractTarXz(archive, temporary);
        }
        // The entries are expected under one top folder named like the target directory, e.g.
        // node-v22.17.0-linux-x64; only that folder is moved.
        Path extracted = temporary.resolve("node-v" + version + "-" + platform.nodePlatform());
        deleteTree(target);
        Files.move(extracted, target, StandardCopyOption.REPLACE_EXISTING);
        deleteTree(temporary);
        Files.deleteIfExists(archive);
    }

    /**
     * Copies every listed worker file on each call, overwriting earlier copies so updated jar
     * resources take effect. npm install runs only when the marker for this worker version and
     * platform is missing, and it wipes node_modules first so packages from another version or
     * platform cannot linger. The marker is written only after npm succeeds, so a failed install
     * is retried on the next preparation.
     */
    private Path installWorker(Path node, RuntimePlatform platform) throws Exception {
        update(RuntimeState.INSTALLING_WORKER, "Browser-Worker wird eingerichtet", 35);
        Path workerDirectory = root.resolve("worker");
        // Resources are read from the jar under velvotor-worker/ and keep their relative paths, so
        // src files land in worker/src.
        for (String resource : WORKER_RESOURCES) {
            Path destination = workerDirectory.resolve(resource);
            Files.createDirectories(destination.getParent());
            try (InputStream input = plugin.getResource("velvotor-worker/" + resource)) {
                if (input == null) {
                    throw new IOException("Worker-Ressource fehlt: " + resource);
                }
                Files.copy(input, destination, StandardCopyOption.REPLACE_EXISTING);
            }
        }
        Path modules = workerDirectory.resolve("node_modules");
        // The marker records that npm install already ran for this worker version and platform
        Path marker = modules.resolve(".velvotor-" + WORKER_VERSION + "-adblock1-" + platform.nodePlatform());
        if (!Files.isRegularFile(marker)) {
            deleteTree(modules);
            // Finds the Node install root: the executable's folder for node.exe, otherwise the
            // parent of bin. Example: runtime/node-v22.17.0-linux-x64/bin/node gives that version
            // folder, where npm is found under lib/node_modules; the Windows layout without lib is
            // tried first.
            Path nodeRoot = node.getFileName().toString().endsWith(".exe")
                ? node.getParent()
                : node.getParent().getParent();
            Path npmCli = nodeRoot.resolve("node_modules/npm/bin/npm-cli.js");
            if (!Files.isRegularFile(npmCli)) {
                npmCli = nodeRoot.resolve("lib/node_modules/npm/bin/npm-cli.js");
            }
            if (!Files.isRegularFile(npmCli)) {
                throw new IOException("Die automatisch geladene Node-Laufzeit enthält npm nicht");
            }
            // Runs npm-cli.js through the same node binary, so no npm on PATH is needed; dev
            // dependencies and the audit and fund steps are skipped.
            ProcessBuilder npm = command(workerDirectory, node.toString(), npmCli.toString(),
                "install", "--omit=dev", "--no-audit", "--no-fund");
            // Keeps npm's cache inside the runtime folder and turns off the update notice.
            npm.environment().put("npm_config_cache", root.resolve("npm-cache").toString());
            npm.environment().put("npm_config_update_notifier", "false");
            runWithProgress(npm, "Browser-Worker-Pakete");
            Files.createDirectories(marker.getParent());
            Files.writeString(marker, WORKER_VERSION + "\n" + platform.nodePlatform(), StandardCharsets.UTF_8);
        }
        return workerDirectory;
    }

    /**
     * Requires Playwright's cli.js from the npm step, downloads Chromium into runtime/browsers
     * unless its marker exists, then runs the self-test. On Linux, when the self-test output looks
     * like missing shared libraries and installing system packages is enabled and possible, it
     * runs install-deps once with force and retries the self-test; a second failure propagates.
     */
    private String installChromium(Path node, Path workerDirectory, RuntimePlatform platform) throws Exception {
        update(RuntimeState.DOWNLOADING_CHROMIUM, "Playwright Chromium wird geprüft", 60);
        Path browsers = root.resolve("browsers");
        // The marker name includes the Playwright version and platform, so a change of either
        // triggers a new Chromium download.
        Path marker = browsers.resolve(".velvotor-playwright-" + PLAYWRIGHT_VERSION + "-" + platform.nodePlatform());
        Path playwrightCli = workerDirectory.resolve("node_modules/playwright/cli.js");
        if (!Files.isRegularFile(playwrightCli)) {
            throw new IOException("Playwright wurde nicht vollständig installiert");
        }
        if (!Files.isRegularFile(marker)) {
            update(RuntimeState.DOWNLOADING_CHROMIUM, "Playwright Chromium wird geladen", 75);
            ProcessBuilder builder = command(workerDirectory, node.toString(), playwrightCli.toString(), "install", "chromium");
            // The same browsers path is given to the self-test and the worker, so all three use
            // the browsers under runtime/browsers.
            builder.environment().put("PLAYWRIGHT_BROWSERS_PATH", browsers.toString());
            runWithProgress(builder, "Chromium");
            Files.createDirectories(marker.getParent());
            Files.writeString(marker, PLAYWRIGHT_VERSION + "\n" + platform.nodePlatform(), StandardCharsets.UTF_8);
        }
        try {
            return verifyBrowserRuntime(node, workerDirectory, browsers, platform);
        } catch (IOException firstFailure) {
            // Any of these conditions rethrows the first failure unchanged, e.g. on Windows or
            // when the error text does not look like a library problem.
            if (!platform.linux()
                || !plugin.getConfig().getBoolean("runtime.install-linux-dependencies", true)
                || !canInstallLinuxDependencies()
                || !looksLikeMissingLinuxDependency(firstFailure.getMessage())) {
                throw firstFailure;
            }
            plugin.getLogger().warning("Chromium fehlen Linux-Bibliotheken; die automatische Systeminstallation wird jetzt ausgeführt.");
            installLinuxDependencies(node, workerDirectory, playwrightCli, platform, true);
            return verifyBrowserRuntime(node, workerDirectory, browsers, platform);
        }
    }

    /**
     * Runs Playwright's install-deps for Chromium with a 3-minute limit. Without force it is
     * skipped once its marker exists. When canInstallLinuxDependencies is false it only logs which
     * case applies and returns, leaving the self-test to decide. The only caller passes force as
     * true.
     */
    private void installLinuxDependencies(
        Path node,
        Path workerDirectory,
        Path playwrightCli,
        RuntimePlatform platform,
        boolean force
    ) throws Exception {
        // Rechecked here so the method stays a no-op on other platforms or when the config switch
        // is off.
        if (!platform.linux() || !plugin.getConfig().getBoolean("runtime.install-linux-dependencies", true)) {
            return;
        }
        Path marker = root.resolve(".velvotor-linux-deps-" + PLAYWRIGHT_VERSION + "-" + platform.nodePlatform());
        if (!force && Files.isRegularFile(marker)) {
            return;
        }
        if (!canInstallLinuxDependencies()) {
            plugin.getLogger().info(
                isPrivilegedLinuxProcess()
                    ? "Kein apt-get erkannt; vorhandene Chromium-Systembibliotheken werden geprüft."
                    : "Velvotor läuft ohne root-Rechte; vorhandene Chromium-Systembibliotheken werden geprüft."
            );
            return;
        }
        update(RuntimeState.DOWNLOADING_CHROMIUM, "Linux-Bibliotheken für Chromium werden installiert", 65);
        ProcessBuilder dependencies = command(workerDirectory, node.toString(),
            playwrightCli.toString(), "install-deps", "chromium");
        // Noninteractive mode keeps apt package installs from waiting for prompts.
        dependencies.environment().put("DEBIAN_FRONTEND", "noninteractive");
        runWithProgress(dependencies, "Linux-Bibliotheken", Duration.ofMinutes(3));
        Files.writeString(marker, PLAYWRIGHT_VERSION + "\n" + platform.nodePlatform(), StandardCharsets.UTF_8);
    }

    /**
     * Runs src/runtime-check.js with a 2-minute limit. On Linux, a library-like failure is
     * reported with the reason automatic install did not happen, checked in order: config switch
     * off, isAmpContainer, not root, otherwise no apt-get. Other failures get a generic self-test
     * message with the concise output. On success it returns "Playwright Chromium " plus
     * chromiumVersion from the result JSON.
     */
    private String verifyBrowserRuntime(
        Path node,
        Path workerDirectory,
        Path browsers,
        RuntimePlatform platform
    ) throws Exception {
        update(RuntimeState.DOWNLOADING_CHROMIUM, "Chromium und FFmpeg werden testweise gestartet", 85);
        ProcessBuilder check = command(workerDirectory, node.toString(), "src/runtime-check.js");
        check.environment().put("PLAYWRIGHT_BROWSERS_PATH", browsers.toString());
        final String output;
        try {
            output = runCapture(check, Duration.ofMinutes(2));
        } catch (IOException exception) {
            // A failure without a message still yields readable text and a non-null value for the
            // library check.
            String detail = exception.getMessage() == null ? "unbekannter Fehler" : exception.getMessage();
            if (platform.linux() && looksLikeMissingLinuxDependency(detail)) {
                String reason;
                if (!plugin.getConfig().getBoolean("runtime.install-linux-dependencies", true)) {
                    reason = "runtime.install-linux-dependencies ausgeschaltet ist";
                } else if (isAmpContainer()) {
                    reason = "AMP Systempakete nur über Container Packages beim Start der Instanz bereitstellt";
                } else if (!isPrivilegedLinuxProcess()) {
                    reason = "dieser Paper-Prozess ohne root-Rechte läuft";
                } else {
                    reason = "diese Linux-Distribution kein apt-get bereitstellt";
                }
                throw new IOException(
                    "Chromium-Systembibliotheken fehlen; das Plugin konnte sie nicht automatisch installieren, weil "
                        + reason + ". "
                        + concise(detail),
                    exception
                );
            }
            throw new IOException("Chromium-/FFmpeg-Selbsttest fehlgeschlagen: " + concise(detail), exception);
        }
        // Keeps the last line that starts with { and ends with }, so earlier JSON-looking log
        // lines are ignored; no such line is an error.
        String jsonLine = output.lines()
            .map(String::trim)
            .filter(line -> line.startsWith("{") && line.endsWith("}"))
            .reduce((first, second) -> second)
            .orElseThrow(() -> new IOException("Runtime-Selbsttest lieferte kein Ergebnis"));
        JsonObject result = JsonParser.parseString(jsonLine).getAsJsonObject();
        // Falls back to the Playwright version when the result JSON has no chromiumVersion field.
        String version = result.has("chromiumVersion") ? result.get("chromiumVersion").getAsString() : PLAYWRIGHT_VERSION;
        return "Playwright Chromium " + version;
    }

    /**
     * Configures the worker through environment variables layered over the server's own, then
     * starts it and waits for health. Ports are validated before the STARTING update, so bad
     * config fails before anything launches. VELVOTOR_HOST is set to loopback and
     * VELVOTOR_STREAM_HOST to all interfaces.
     */
    private String startWorker(Path node, Path workerDirectory) throws Exception {
        ProcessBuilder builder = command(workerDirectory, node.toString(), "src/server.js");
        // Keeps stdout and stderr separate, undoing command()'s merge, so pipe() can log stderr
        // lines as warnings.
        builder.redirectErrorStream(false);
        FileConfiguration config = plugin.getConfig();
        Path dataFolder = plugin.getDataFolder().toPath().toAbsolutePath().normalize();
        Map<String, String> env = builder.environment();
        env.put("PLAYWRIGHT_BROWSERS_PATH", root.resolve("browsers").toString());
        env.put("VELVOTOR_SECRET", config.getString("sidecar.secret"));
        env.put("VELVOTOR_HOST", "127.0.0.1");
        env.put("VELVOTOR_STREAM_HOST", "0.0.0.0");
        // Defaults 8764 and 8765; the health check uses the internal port.
        int internalPort = config.getInt("runtime.internal-port", 8764);
        int streamPort = config.getInt("runtime.stream-port", 8765);
        validateRuntimePorts(internalPort, streamPort);
        update(RuntimeState.STARTING, "Browser-Worker startet", 90);
        env.put("VELVOTOR_PORT", Integer.toString(internalPort));
        env.put("VELVOTOR_STREAM_PORT", Integer.toString(streamPort));
        env.put("VELVOTOR_TLS_DIR", root.resolve("tls").toString());
        env.put("VELVOTOR_ADBLOCK_CACHE_DIR", root.resolve("adblock-cache").toString());
        env.put("VELVOTOR_PROFILES_DIR", dataFolder.resolve("browser-profiles").toString());
        env.put("VELVOTOR_MAX_ACTIVE_DISPLAYS", Integer.toString(config.getInt("runtime.max-active-displays", 4)));
        // With the blocklist on, the worker gets the path of blocked-websites.json. Otherwise that
        // variable is removed in case the server's environment had it, and the domain list is set
        // empty.
        if (config.getBoolean("browser.enforce-blocklist", false)) {
            env.put("VELVOTOR_BLOCKED_WEBSITES_FILE", dataFolder.resolve("blocked-websites.json").toString());
        } else {
            env.remove("VELVOTOR_BLOCKED_WEBSITES_FILE");
            env.put("VELVOTOR_BLOCKED_DOMAINS", "");
        }
        env.put("VELVOTOR_HEADLESS", "true");
        // Cleared before start so failure messages only show lines from this launch.
        workerLog.clear();
        worker = builder.start();
        // Both streams are drained on their own threads so the worker cannot stall on a full pipe.
        pipe(worker.getInputStream(), false);
        pipe(worker.getErrorStream(), true);
        // Returns the certificate fingerprint reported by the health endpoint.
        return waitUntilHealthy(internalPort, streamPort);
    }

    /**
     * Polls /health up to 60 times with a 2-second request limit and a 250 ms pause, so at least
     * about 15 seconds in all. It returns certificateSha256 from the first 200 response whose
     * status is "ok", or an empty string when that field is absent. If the process dies meanwhile,
     * it throws the message built by describeStartupFailure. After the last attempt it throws with
     * the last request error as the cause.
     */
    private String waitUntilHealthy(int internalPort, int streamPort) throws Exception {
        URI health = URI.create("http://127.0.0.1:" + internalPort + "/health");
        Exception last = null;
        for (int attempt = 0; attempt < 60; attempt++) {
            if (worker == null || !worker.isAlive()) {
                if (worker != null) {
                    worker.waitFor(100, TimeUnit.MILLISECONDS);
                }
                throw new IOException(describeStartupFailure(
                    workerLog.snapshot(), worker == null ? null : exitCode(worker), internalPort, streamPort
                ));
            }
            try {
                HttpResponse<String> response = http.send(HttpRequest.newBuilder(health)
                    .timeout(Duration.ofSeconds(2)).GET().build(), HttpResponse.BodyHandlers.ofString());
                if (response.statusCode() == 200) {
                    JsonObject body = JsonParser.parseString(response.body()).getAsJsonObject();
                    // A 200 whose status is not "ok" counts as not ready yet and is polled again.
                    if ("ok".equals(body.get("status").getAsString())) {
                        return body.has("certificateSha256") ? body.get("certificateSha256").getAsString() : "";
                    }
                }
            } catch (Exception exception) {
                last = exception;
            }
            Thread.sleep(250);
        }
        throw new IOException("Browser-Worker antwortet nicht" + lastWorkerLineSuffix(workerLog.snapshot()), last);
    }

    private boolean ffmpegAvailable(Path workerDirectory, RuntimePlatform platform) throws Exception {
        Path executable = workerDirectory.resolve("node_modules/@ffmpeg-installer/" + platform.ffmpegPlatform() + "/"
            + (platform.windows() ? "ffmpeg.exe" : "ffmpeg"));
        if (!Files.isRegularFile(executable)) {
            throw new IOException("npm hat kein FFmpeg für " + platform.ffmpegPlatform() + " installiert");
        }
        markExecutable(executable);
        String output = runCapture(command(workerDirectory, executable.toString(), "-version"), Duration.ofSeconds(30));
        // Compared in lower case so the banner's capitalisation does not matter.
        if (!output.toLowerCase(Locale.ROOT).contains("ffmpeg version")) {
            throw new IOException("Das installierte FFmpeg konnte nicht geprüft werden");
        }
        return true;
    }

    /**
     * Reads the trimmed output of node --version for the READY status, and returns "unbekannt"
     * when the process cannot be started.
     */
    private String nodeVersion(Path node) {
        try {
            Process process = new ProcessBuilder(node.toString(), "--version").start();
            return new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
        } catch (IOException exception) {
            return "unbekannt";
        }
    }

    /**
     * Node prints its version like "v22.17.0"; any other output, a nonzero exit or a 30-second
     * timeout rejects the binary.
     */
    private void verifyNode(Path node) throws Exception {
        String version = runCapture(command(root, node.toString(), "--version"), Duration.ofSeconds(30)).trim();
        if (!version.startsWith("v")) {
            throw new IOException("Die geladene Node-Datei ist auf diesem Server nicht ausführbar");
        }
    }

    /**
     * Maps os.name and os.arch to Node's naming and accepts only x64 or arm64 on Windows or Linux,
     * with Windows limited to x64; the "win" test runs before "linux". Examples: ("Linux",
     * "amd64") gives linux-x64, linux-x64.tar.xz and linux-x64; ("Windows 11", "amd64") gives
     * win-x64, win-x64.zip and win32-x64. Null inputs become empty and fail the CPU check.
     */
    static RuntimePlatform detectPlatform(String osName, String architecture) throws IOException {
        String os = osName == null ? "" : osName.toLowerCase(Locale.ROOT);
        String arch = architecture == null ? "" : architecture.toLowerCase(Locale.ROOT);
        final String nodeArch;
        if (arch.equals("amd64") || arch.equals("x86_64") || arch.equals("x64")) {
            nodeArch = "x64";
        } else if (arch.equals("aarch64") || arch.equals("arm64")) {
            nodeArch = "arm64";
        } else {
            throw new IOException("Nicht unterstützte Server-CPU: " + architecture);
        }
        if (os.contains("win")) {
            if (!nodeArch.equals("x64")) {
                throw new IOException("Windows ARM64 wird vom enthaltenen FFmpeg-Paket nicht unterstützt");
            }
            return new RuntimePlatform(true, false, "win-x64", "win-x64.zip", "win32-x64");
        }
        if (os.contains("linux")) {
            return new RuntimePlatform(false, true, "linux-" + nodeArch,
                "linux-" + nodeArch + ".tar.xz", "linux-" + nodeArch);
        }
        throw new IOException("Nicht unterstütztes Server-Betriebssystem: " + osName);
    }

    /**
     * Reads the unix:uid attribute of /proc/self, which belongs to this process's user, and returns
     * true only when it is 0. Any failure, including a file system without the unix view, yields
     * false.
     */
    private static boolean isPrivilegedLinuxProcess() {
        try {
            Object uid = Files.getAttribute(Path.of("/proc/self"), "unix:uid");
            return uid instanceof Number number && number.longValue() == 0;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * All three must hold: the data folder is not an isAmpContainer path, the process runs as uid
     * 0, and apt-get is executable in /usr/bin or /bin.
     */
    private boolean canInstallLinuxDependencies() {
        return !isAmpContainer()
            && isPrivilegedLinuxProcess()
            && (Files.isExecutable(Path.of("/usr/bin/apt-get"))
            || Files.isExecutable(Path.of("/bin/apt-get")));
    }

    private boolean isAmpContainer() {
        return isAmpContainerPath(plugin.getDataFolder().toPath().toAbsolutePath().normalize().toString());
    }

    /**
     * Turns backslashes into slashes and lowercases before testing three fixed path patterns; null
     * counts as empty and yields false. Example: "C:\Home\AMP\x" becomes "c:/home/amp/x", which
     * contains "/home/amp/".
     */
    static boolean isAmpContainerPath(String path) {
        String normalized = (path == null ? "" : path)
            .replace('\\', '/')
            .toLowerCase(Locale.ROOT);
        return normalized.startsWith("/amp/")
            || normalized.contains("/home/amp/")
            || normalized.contains("/.ampdata/");
    }

    /**
     * Case-insensitive search for fixed phrases, plus a pattern where a lib*.so name with optional
     * version numbers is followed later by "not found"; (?s) lets that span lines. Example:
     * "libgbm.so.1: cannot open shared object file ... not found" matches. Null counts as empty
     * and yields false.
     */
    private static boolean looksLikeMissingLinuxDependency(String detail) {
        String normalized = detail == null ? "" : detail.toLowerCase(Locale.ROOT);
        return normalized.contains("error while loading shared libraries")
            || normalized.contains("host system is missing dependencies")
            || normalized.contains("missing libraries")
            || normalized.contains("fehlende linux-bibliotheken")
            || normalized.contains("install-deps")
            || normalized.matches("(?s).*lib[^\\s/:]+\\.so(?:\\.[0-9]+)*.*not found.*");
    }

    /**
     * Collapses all line breaks and runs of whitespace to single spaces. Text up to 3000
     * characters is kept whole; longer text keeps the first 900 and last 2000 characters around a
     * marker. Example: a 5000-character error keeps characters 0–899 and 3000–4999.
     */
    private static String concise(String value) {
        String normalized = value == null ? "" : value.replace('\r', ' ').replace('\n', ' ')
            .replaceAll("\\s+", " ")
            .trim();
        if (normalized.length() <= 3000) {
            return normalized;
        }
        return normalized.substring(0, 900) + " ... [gekürzt; letzte Browser-Ausgabe folgt] ... "
            + normalized.substring(normalized.length() - 2000);
    }

    /**
     * Turns carriage returns into line breaks so progress bars redrawn in place split into lines.
     * It then walks back to the last line that is non-blank after removing ANSI escapes and caps
     * it at 300 characters plus "...". Null or all-blank output gives just the base message.
     */
    static String commandTimeoutMessage(String output) {
        String lastLine = "";
        if (output != null) {
            String[] lines = output.replace('\r', '\n').split("\\n");
            for (int index = lines.length - 1; index >= 0; index--) {
                // Strip ANSI escape sequences before picking the last visible line
                String candidate = lines[index]
                    .replaceAll("\\x1B\\[[0-?]*[ -/]*[@-~]", "")
                    .trim();
                if (!candidate.isBlank()) {
                    lastLine = candidate.length() > 300
                        ? candidate.substring(0, 300) + "..."
                        : candidate;
                    break;
                }
            }
        }
        return "Runtime-Befehl hat das Zeitlimit überschritten"
            + (lastLine.isBlank() ? "" : ". Letzte Ausgabe: " + lastLine);
    }

    private static void destroyProcessTree(Process process) {
        // Descendants are listed before the parent is killed, while the process tree can still be
        // walked from it.
        List<ProcessHandle> descendants = process.toHandle().descendants().toList();
        process.destroyForcibly();
        // Kills children from the end of the listed order, skips ones already gone, then waits up
        // to 5 seconds for the parent; an interrupt during that wait restores the interrupt flag.
        for (int index = descendants.size() - 1; index >= 0; index--) {
            ProcessHandle descendant = descendants.get(index);
            if (descendant.isAlive()) {
                descendant.destroyForcibly();
            }
        }
        try {
            process.waitFor(5, TimeUnit.SECONDS);
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Default 10-minute limit for npm install and the Chromium download.
     */
    private void runWithProgress(ProcessBuilder builder, String label) throws Exception {
        runCapture(builder, Duration.ofMinutes(10), label);
    }

    private void runWithProgress(ProcessBuilder builder, String label, Duration timeout) throws Exception {
        runCapture(builder, timeout, label);
    }

    private String runCapture(ProcessBuilder builder, Duration timeout) throws Exception {
        return runCapture(builder, timeout, null);
    }

    /**
     * Merges stderr into stdout and copies the output on a separate task into a synchronized
     * buffer. This lets progress and timeout messages read it while the process runs, and keeps
     * the pipe from filling. It waits in slices of at most one second until the deadline and logs
     * a progress line after each unfinished slice when a label is set. A timeout or an interrupt
     * kills the process tree; a nonzero exit throws with the concise output. Otherwise it returns
     * the full output.
     */
    private String runCapture(ProcessBuilder builder, Duration timeout, String progressLabel) throws Exception {
        builder.redirectErrorStream(true);
        Process process = builder.start();
        CommandOutputBuffer output = new CommandOutputBuffer();
        CompletableFuture<Void> drain = CompletableFuture.runAsync(() -> {
            try (InputStream input = process.getInputStream()) {
                input.transferTo(output);
            } catch (IOException exception) {
                throw new CompletionException(exception);
            }
        });

        long startedNanos = System.nanoTime();
        long timeoutNanos = timeout.toNanos();
        boolean finished = false;
        while (!finished) {
            // Deadline measured with nanoTime, so wall-clock changes do not shorten or extend it.
            long remainingNanos = timeoutNanos - (System.nanoTime() - startedNanos);
            if (remainingNanos <= 0) {
                destroyProcessTree(process);
                throw new IOException(commandTimeoutMessage(output.snapshot()));
            }
            // Example: 400 ms left waits 400 ms; 500 microseconds left converts to 0 ms and is
            // raised to 1, so waitFor never gets zero while time remains.
            long waitMillis = Math.max(
                1L,
                Math.min(1000L, TimeUnit.NANOSECONDS.toMillis(remainingNanos))
            );
            try {
                finished = process.waitFor(waitMillis, TimeUnit.MILLISECONDS);
            } catch (InterruptedException exception) {
                destroyProcessTree(process);
                throw exception;
            }
            // Only labelled commands log progress, at most about once per second.
            if (!finished && progressLabel != null) {
                long elapsedSeconds = Math.max(
                    1L,
                    TimeUnit.NANOSECONDS.toSeconds(System.nanoTime() - startedNanos)
                );
                plugin.getLogger().info(
                    "Velvotor Download: "
                        + formatCommandProgress(progressLabel, output.snapshot(), elapsedSeconds)
                );
            }
        }
        // Waits up to 10 seconds for the copy task to reach end of stream so the snapshot below
        // holds the complete output; a copy failure or timeout is thrown from here.
        drain.get(10, TimeUnit.SECONDS);

        String stdout = output.snapshot();
        // The exit value is available here because the loop only ends once waitFor reported the
        // process finished.
        if (process.exitValue() != 0) {
            throw new IOException("Runtime-Befehl fehlgeschlagen: " + concise(stdout));
        }
        return stdout;
    }

    /**
     * Runs in the given directory with stderr merged; the environment starts as a copy of the
     * server's own.
     */
    private ProcessBuilder command(Path directory, String... command) {
        ProcessBuilder builder = new ProcessBuilder(command);
        builder.directory(directory.toFile());
        builder.redirectErrorStream(true);
        return builder;
    }

    /**
     * Reads one worker stream line by line on a virtual thread until it closes, storing each line
     * in workerLog and logging it, as a warning for stderr. Read errors end the thread silently.
     */
    private void pipe(InputStream input, boolean error) {
        Thread.ofVirtual().name(error ? "Velvotor worker stderr" : "Velvotor worker stdout").start(() -> {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8))) {
                reader.lines().forEach(line -> {
                    workerLog.add(line);
                    if (error) {
                        plugin.getLogger().warning("[Browser] " + line);
                    } else {
                        plugin.getLogger().info("[Browser] " + line);
                    }
                });
            } catch (IOException | UncheckedIOException ignored) {
            }
        });
    }

    /**
     * Publishes an in-progress status with empty versions and fingerprint, and logs e.g. "Velvotor
     * Runtime: Browser-Worker startet (90%)".
     */
    private void update(RuntimeState state, String detail, int progress) {
        status.set(new RuntimeStatus(state, detail, progress, "", "", false, ""));
        plugin.getLogger().info("Velvotor Runtime: " + detail + " (" + progress + "%)");
    }

    /**
     * 30-second GET that returns the body as text; any status other than 200 is an error.
     */
    private String getText(URI uri) throws Exception {
        HttpResponse<String> response = http.send(HttpRequest.newBuilder(uri).timeout(Duration.ofSeconds(30)).GET().build(),
            HttpResponse.BodyHandlers.ofString());
        if (response.statusCode() != 200) {
            throw new IOException("Download antwortete mit HTTP " + response.statusCode());
        }
        return response.body();
    }

    /**
     * Streams into a ".part" sibling and renames it onto the destination only after the body was
     * fully read, so an interrupted download never leaves a file under the final name. Any failure
     * while reading or writing deletes the partial file. Progress is logged at most once per
     * second and once at the end.
     */
    private void download(URI uri, Path destination, String label) throws Exception {
        Files.createDirectories(destination.getParent());
        Path partial = destination.resolveSibling(destination.getFileName() + ".part");
        Files.deleteIfExists(partial);
        HttpResponse<InputStream> response = http.send(HttpRequest.newBuilder(uri)
                .timeout(Duration.ofMinutes(5))
                .GET()
                .build(),
            HttpResponse.BodyHandlers.ofInputStream());
        if (response.statusCode() != 200) {
            // Closes the unread body so its connection is released.
            response.body().close();
            throw new IOException("Download antwortete mit HTTP " + response.statusCode());
        }
        // -1 marks an unknown length; formatDownloadProgress then leaves out total and percent.
        long totalBytes = response.headers().firstValueAsLong("Content-Length").orElse(-1L);
        long downloadedBytes = 0L;
        long startedNanos = System.nanoTime();
        long lastReportNanos = startedNanos;
        try (InputStream input = new BufferedInputStream(response.body());
            OutputStream output = Files.newOutputStream(partial)) {
            byte[] buffer = new byte[65536];
            int read;
            while ((read = input.read(buffer)) >= 0) {
                output.write(buffer, 0, read);
                downloadedBytes += read;
                long now = System.nanoTime();
                // Throttles logging to one line per elapsed second regardless of chunk count.
                if (now - lastReportNanos >= TimeUnit.SECONDS.toNanos(1)) {
                    plugin.getLogger().info(
                        "Velvotor Download: "
                            + formatDownloadProgress(label, downloadedBytes, totalBytes, now - startedNanos)
                    );
                    lastReportNanos = now;
                }
            }
        } catch (Exception exception) {
            Files.deleteIfExists(partial);
            throw exception;
        }
        plugin.getLogger().info(
            "Velvotor Download: "
                + formatDownloadProgress(label, downloadedBytes, totalBytes, System.nanoTime() - startedNanos)
        );
        Files.move(partial, destination, StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Elapsed time is floored at 1 ms so the rate never divides by zero. Example: "Node 22.17.0"
     * with 15,728,640 of 31,457,280 bytes after 2 s gives "Node 22.17.0 - 15.0 MiB / 30.0 MiB
     * (50%) - 7.5 MiB/s".
     */
    static String formatDownloadProgress(String label, long downloadedBytes, long totalBytes, long elapsedNanos) {
        double seconds = Math.max(0.001, elapsedNanos / 1_000_000_000.0);
        StringBuilder line = new StringBuilder(label)
            .append(" - ")
            .append(formatBytes(downloadedBytes));
        if (totalBytes > 0L) {
            // Capped at 100 in case more bytes arrive than Content-Length announced.
            int percent = (int) Math.min(100L, Math.round(downloadedBytes * 100.0 / totalBytes));
            line.append(" / ")
                .append(formatBytes(totalBytes))
                .append(" (")
                .append(percent)
                .append("%)");
        }
        line.append(" - ").append(formatBytes(Math.round(downloadedBytes / seconds))).append("/s");
        return line.toString();
    }

    /**
     * Keeps the last match in the whole accumulated output, since progress bars print repeatedly.
     * Example: label "Chromium" after 12 s with "10% of 150.5 MiB" then "45% of 150.5 MiB" gives
     * "Chromium - 45% von 150.5 MiB - 12 s". A comma decimal such as "1,2 GiB" becomes "1.2 GiB".
     * With no match the text is "Chromium - läuft seit 12 s".
     */
    static String formatCommandProgress(String label, String output, long elapsedSeconds) {
        Matcher matcher = DOWNLOAD_PERCENT.matcher(output == null ? "" : output);
        String percent = null;
        String size = null;
        while (matcher.find()) {
            percent = matcher.group(1);
            size = matcher.group(2).replace(',', '.') + " " + matcher.group(3);
        }
        if (percent != null) {
            return label + " - " + percent + "% von " + size + " - " + elapsedSeconds + " s";
        }
        return label + " - läuft seit " + elapsedSeconds + " s";
    }

    /**
     * Divides by 1024 at most three times, stopping at GiB, and prints one decimal in the root
     * locale; negative counts show as 0.0 B. Example: 1536 gives "1.5 KiB", 1023 gives "1023.0 B".
     */
    private static String formatBytes(long bytes) {
        double value = Math.max(0L, bytes);
        String unit = "B";
        if (value >= 1024.0) {
            value /= 1024.0;
            unit = "KiB";
        }
        if (value >= 1024.0) {
            value /= 1024.0;
            unit = "MiB";
        }
        if (value >= 1024.0) {
            value /= 1024.0;
            unit = "GiB";
        }
        return String.format(Locale.ROOT, "%.1f %s", value, unit);
    }

    /**
     * Hashes in 64 KiB chunks and returns lowercase hex, which downloadNode compares
     * case-insensitively with the published sum.
     */
    private static String sha256(Path path) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new BufferedInputStream(Files.newInputStream(path))) {
            byte[] buffer = new byte[65536];
            int read;
            while ((read = input.read(buffer)) >= 0) {
                digest.update(buffer, 0, read);
            }
        }
        return HexFormat.of().formatHex(digest.digest());
    }

    /**
     * Every entry path passes safeResolve. Parent folders are created for files because an archive
     * need not list its directories before their contents.
     */
    private static void extractZip(Path archive, Path target) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(archive))) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                Path output = safeResolve(target, entry.getName());
                if (entry.isDirectory()) {
                    Files.createDirectories(output);
                } else {
                    Files.createDirectories(output.getParent());
                    Files.copy(zip, output, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    /**
     * Only directories and regular files are written; other entry types such as links are skipped.
     */
    private static void extractTarXz(Path archive, Path target) throws IOException {
        try (TarArchiveInputStream tar = new TarArchiveInputStream(new XZCompressorInputStream(Files.newInputStream(archive)))) {
            TarArchiveEntry entry;
            while ((entry = tar.getNextEntry()) != null) {
                Path output = safeResolve(target, entry.getName());
                if (entry.isDirectory()) {
                    Files.createDirectories(output);
                } else if (entry.isFile()) {
                    Files.createDirectories(output.getParent());
                    Files.copy(tar, output, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    // Rejects archive entries that would escape the target directory
    private static Path safeResolve(Path root, String entry) throws IOException {
        Path resolved = root.resolve(entry).normalize();
        // Path.startsWith compares whole path components. Example: entry "../x" under /r
        // normalizes to /x and is rejected, and /r-other does not count as inside /r.
        if (!resolved.startsWith(root.normalize())) {
            throw new IOException("Unsicherer Archivpfad");
        }
        return resolved;
    }

    /**
     * Sets rwxr-xr-x. On file systems without POSIX permissions, such as Windows, the exception is
     * swallowed and nothing changes.
     */
    private static void markExecutable(Path path) {
        try {
            Set<PosixFilePermission> permissions = EnumSet.of(
                PosixFilePermission.OWNER_READ,
                PosixFilePermission.OWNER_WRITE,
                PosixFilePermission.OWNER_EXECUTE,
                PosixFilePermission.GROUP_READ,
                PosixFilePermission.GROUP_EXECUTE,
                PosixFilePermission.OTHERS_READ,
                PosixFilePermission.OTHERS_EXECUTE
            );
            Files.setPosixFilePermissions(path, permissions);
        } catch (Exception ignored) {
        }
    }

    /**
     * A missing path is a no-op.
     */
    private static void deleteTree(Path path) throws IOException {
        if (!Files.exists(path)) {
            return;
        }
        try (Stream<Path> walk = Files.walk(path)) {
            // Reverse order puts children before their parent directories, so each directory is
            // empty when it is deleted.
            for (Path entry : walk.sorted(Comparator.reverseOrder()).toList()) {
                Files.deleteIfExists(entry);
            }
        }
    }

    /**
     * Clears the field first so status() and health polling stop seeing the old process. It then
     * asks the process to exit and forces it after 5 seconds or on interrupt. Synchronized so
     * concurrent callers cannot both stop the same process.
     */
    private synchronized void stopWorker() {
        Process current = worker;
        worker = null;
        if (current != null && current.isAlive()) {
            current.destroy();
            try {
                if (!current.waitFor(5, TimeUnit.SECONDS)) {
                    current.destroyForcibly();
                }
            } catch (InterruptedException exception) {
                Thread.currentThread().interrupt();
                current.destroyForcibly();
            }
        }
    }

    /**
     * Each port must be within 1–65535 and the two must differ; e.g. 8764 for both is rejected
     * with a hint to change one in config.yml.
     */
    static void validateRuntimePorts(int internalPort, int streamPort) throws IOException {
        validatePort("runtime.internal-port", internalPort);
        validatePort("runtime.stream-port", streamPort);
        if (internalPort == streamPort) {
            throw new IOException(
                "runtime.internal-port und runtime.stream-port dürfen nicht identisch sein (" + internalPort + "). "
                    + "Ändere einen der Werte in plugins/Velvotor/config.yml."
            );
        }
    }

    private static void validatePort(String key, int port) throws IOException {
        if (port < 1 || port > 65535) {
            throw new IOException(
                key + " muss zwischen 1 und 65535 liegen (aktuell " + port + "). "
                    + "Ändere den Wert in plugins/Velvotor/config.yml."
            );
        }
    }

    static String describeStartupFailure(
        List<String> lines,
        Integer exitCode,
        int internalPort,
        int streamPort
    ) {
        String addressLine = lastMatchingLine(lines, line -> {
            String lowerLine = line.toLowerCase(Locale.ROOT);
            return lowerLine.contains("eaddrinuse")
                || lowerLine.contains("already in use")
                || lowerLine.contains("address already in use");
        });
        if (!addressLine.isBlank()) {
            String lower = addressLine.toLowerCase(Locale.ROOT);
            if (mentionsPort(addressLine, streamPort)
                && (lower.contains("stream") || !mentionsPort(addressLine, internalPort))) {
                return "Browser-Worker konnte nicht starten:\n"
                    + "Stream-Port " + streamPort + " ist bereits belegt.\n"
                    + "Beende einen alten/manuell gestarteten Velvotor-Sidecar oder ändere runtime.stream-port in plugins/Velvotor/config.yml.";
            }
            if (mentionsPort(addressLine, internalPort)) {
                return "Browser-Worker konnte nicht starten:\n"
                    + "Interner Port " + internalPort + " ist bereits belegt.\n"
                    + "Beende einen alten/manuell gestarteten Velvotor-Sidecar oder ändere runtime.internal-port in plugins/Velvotor/config.yml.";
            }
        }
        String accessLine = lastMatchingLine(lines, line -> {
            String lowerLine = line.toLowerCase(Locale.ROOT);
            return lowerLine.contains("eacces")
                || lowerLine.contains("permission denied")
                || lowerLine.contains("cannot be opened");
        });
        if (!accessLine.isBlank()) {
            String lower = accessLine.toLowerCase(Locale.ROOT);
            if (mentionsPort(accessLine, streamPort)
                && (lower.contains("stream") || !mentionsPort(accessLine, internalPort))) {
                return "Browser-Worker konnte nicht starten:\n"
                    + "Stream-Port " + streamPort + " kann nicht geöffnet werden.\n"
                    + "Prüfe Firewall, Berechtigungen oder ändere runtime.stream-port in plugins/Velvotor/config.yml.";
            }
            if (mentionsPort(accessLine, internalPort)) {
                return "Browser-Worker konnte nicht starten:\n"
                    + "Interner Port " + internalPort + " kann nicht geöffnet werden.\n"
                    + "Prüfe Berechtigungen oder ändere runtime.internal-port in plugins/Velvotor/config.yml.";
            }
        }
        String lastLine = lastRelevantWorkerLine(lines);
        return "Browser-Worker konnte nicht starten"
            + (exitCode == null ? "" : " (Exitcode " + exitCode + ")")
            + (lastLine.isBlank() ? "." : ": " + lastLine);
    }

    private static String lastMatchingLine(List<String> lines, Predicate<String> predicate) {
        for (int index = lines.size() - 1; index >= 0; index--) {
            String line = lines.get(index).trim();
            if (!line.isBlank() && predicate.test(line)) {
                return line;
            }
        }
        return "";
    }

    private static boolean mentionsPort(String text, int port) {
        return text.contains(":" + port)
            || text.contains(" " + port + " ")
            || text.contains(" " + port + "\n")
            || text.endsWith(" " + port);
    }

    /**
     * Returns ": " plus the last relevant line, or an empty string when the log has no non-blank
     * line.
     */
    private static String lastWorkerLineSuffix(List<String> lines) {
        String lastLine = lastRelevantWorkerLine(lines);
        return lastLine.isBlank() ? "" : ": " + lastLine;
    }

    /**
     * Newest non-blank trimmed line, capped at 240 characters plus "...".
     */
    private static String lastRelevantWorkerLine(List<String> lines) {
        for (int index = lines.size() - 1; index >= 0; index--) {
            String line = lines.get(index).trim();
            if (!line.isBlank()) {
                return line.length() > 240 ? line.substring(0, 240) + "..." : line;
            }
        }
        return "";
    }

    /**
     * exitValue throws IllegalThreadStateException while the process runs; that case becomes null.
     */
    private static Integer exitCode(Process process) {
        try {
            return process.exitValue();
        } catch (IllegalThreadStateException exception) {
            return null;
        }
    }

    @Override
    public void close() {
        stopWorker();
        executor.shutdownNow();
        status.set(new RuntimeStatus(RuntimeState.STOPPED, "Gestoppt", 0, "", "", false, ""));
    }

    /**
     * Synchronized so the copy task can write while runCapture takes snapshots; each snapshot
     * decodes all bytes so far as UTF-8.
     */
    private static final class CommandOutputBuffer extends OutputStream {
        private final ByteArrayOutputStream output = new ByteArrayOutputStream();

        @Override
        public synchronized void write(int value) {
            output.write(value);
        }

        @Override
        public synchronized void write(byte[] buffer, int offset, int length) {
            output.write(buffer, offset, length);
        }

        synchronized String snapshot() {
            return output.toString(StandardCharsets.UTF_8);
        }
    }

    /**
     * Bounded buffer of the newest non-blank lines; once it holds capacity lines, each new line
     * drops the oldest, e.g. the 31st line evicts the first at capacity 30. snapshot returns an
     * immutable copy so callers read without holding the lock.
     */
    private static final class WorkerLogBuffer {
        private final int capacity;
        private final Deque<String> lines = new ArrayDeque<>();

        private WorkerLogBuffer(int capacity) {
            this.capacity = capacity;
        }

        synchronized void add(String line) {
            if (line == null || line.isBlank()) {
                return;
            }
            if (lines.size() == capacity) {
                lines.removeFirst();
            }
            lines.addLast(line);
        }

        synchronized void clear() {
            lines.clear();
        }

        synchronized List<String> snapshot() {
            return List.copyOf(lines);
        }
    }

    /**
     * nodePlatform names the Node folder and marker suffixes, nodeArchiveSuffix the downloaded
     * file, and ffmpegPlatform the FFmpeg package folder.
     */
    record RuntimePlatform(
        boolean windows,
        boolean linux,
        String nodePlatform,
        String nodeArchiveSuffix,
        String ffmpegPlatform
    ) {
    }
}
