/*
 * Drives a test server together with the real browser worker through the display commands, the
 * sidecar HTTP client and a WebSocket viewer. The tests run in a fixed order on one shared
 * instance, and later tests depend on earlier ones: the certificate fingerprint found in the first
 * test is used by the second and third, and the last test shuts the server down. Alex and the
 * display Kino, set up once in startRuntime, serve every test that opens a page there. Plugin
 * messages sent to players are decoded with the protocol codecs to check tickets, close notices
 * and control-mode steps.
 */
package online.velvotor.paper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509ExtendedTrustManager;

import online.velvotor.paper.sidecar.SidecarClient;
import online.velvotor.paper.sidecar.SidecarSessionStatus;
import online.velvotor.paper.sidecar.SidecarSettings;
import online.velvotor.protocol.ControlModeAction;
import online.velvotor.protocol.ControlModeWireCodec;
import online.velvotor.protocol.SessionCloseWireCodec;
import online.velvotor.protocol.SessionTicket;
import online.velvotor.protocol.SessionTicketWireCodec;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * The browser worker as BrowserRuntimeManager installs and runs it (npm from the registry, this
 * machine's Node and Debian's Chromium), and the /display jobs that need it. One runtime serves
 * the whole class, since installing it takes a while.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class BrowserWorkerTest {
    /** Playwright 1.61.1's headless shell revision, from playwright-core's browsers.json. */
    private static final String HEADLESS_SHELL_REVISION = "1228";
    /**
     * Bounds only the first runtime start, which may still have to install the worker; SLOW bounds
     * every later wait on the worker.
     */
    private static final Duration INSTALL = Duration.ofMinutes(8);
    private static final Duration SLOW = Duration.ofSeconds(60);

    /**
     * Static so the one server data tree under it lasts for the whole class; the plugin's files
     * live in plugins/Velvotor below it.
     */
    @TempDir
    static Path root;
    TestServer server;
    SidecarClient sidecar;
    HttpServer page;
    /**
     * Filled in by the first test; with the per-class lifecycle the same instance runs every test,
     * so later tests can read it.
     */
    String certificate;
    int internalPort;
    int streamPort;
    Player alex;

    @BeforeAll
    void startRuntime() throws Exception {
        // Both ports must be known before the server starts, because the config text below embeds
        // them.
        internalPort = freePort();
        streamPort = freePort();
        linkDebianChromium(root.resolve("plugins/Velvotor/runtime/browsers"));
        Files.writeString(Files.createDirectories(root.resolve("plugins/Velvotor")).resolve("blocked-websites.json"),
                "{\"blocked-websites\": [\"*.blocked.test\"]}");
        // max-active-displays 1 lets a single session run at a time, which the second test relies
        // on to get HTTP 429 for a second one.
        server = TestServer.withConfig(root, """
                browser:
                  enforce-blocklist: true
                runtime:
                  node-path: /usr/bin/node
                  internal-port: %d
                  stream-port: %d
                  public-host: 127.0.0.1
                  max-active-displays: 1
                """.formatted(internalPort, streamPort));
        server.console.execute("cmd console display runtime start");
        // Waiting for FAILED as well as READY ends the wait early when startup fails; the first
        // test then reports the status line it finds.
        server.tickUntil(() -> server.printed("[console] Browser-Laufzeit: READY")
                || server.printed("[console] Browser-Laufzeit: FAILED"), INSTALL);
        // Built from the plugin's own config so its calls carry the same settings the plugin uses,
        // including the secret.
        sidecar = new SidecarClient(SidecarSettings.fromConfig(server.console.plugin().getConfig()));
        // Port 0 lets the system choose a port; localPage reads the real one back from the bound
        // address.
        page = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        page.createContext("/", exchange -> {
            // With no margin and a full-height body, a click's clientX and clientY are the page
            // pixels clicked, so a click at 100,120 turns the URL hash into #clicked-100-120.
            byte[] body = "<html><body style=\"margin:0;height:100vh\" onclick=\"location.hash='clicked-'+event.clientX+'-'+event.clientY\"><h1>Velvotor</h1></body></html>"
                    .getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("content-type", "text/html");
            // The length is known up front, so it is sent as a fixed content length.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        page.start();
        // Alex, his compatible handshake and the display Kino are what open() and the control-mode
        // test work with; the third test expects Kino's box to have minX 5, maxY 66 and maxZ 8.
        alex = server.join("Alex");
        server.createDisplay(alex, "Kino");
        server.run(alex, "right Alex 5 65 4 WEST");
        server.run(alex, "handshake Alex compatible");
    }

    @AfterAll
    void stop() {
        // The null checks cover a startRuntime that threw before these were created.
        if (page != null) page.stop(0);
        if (server != null) server.close();
    }

    /**
     * Debian's Chromium where Playwright looks for its headless shell, and the marker that tells
     * BrowserRuntimeManager the browser download already happened.
     */
    private static void linkDebianChromium(Path browsers) throws IOException {
        // The architecture picks both the directory layout inside the revision folder and the
        // suffix of the marker file name.
        boolean arm = System.getProperty("os.arch").contains("aarch64");
        Path shell = browsers.resolve("chromium_headless_shell-" + HEADLESS_SHELL_REVISION)
                .resolve(arm ? "chrome-linux/headless_shell" : "chrome-headless-shell-linux64/chrome-headless-shell");
        Files.createDirectories(shell.getParent());
        // The link points the expected shell path at the system binary, so /usr/bin/chromium has
        // to exist on the test machine.
        Files.createSymbolicLink(shell, Path.of("/usr/bin/chromium"));
        // The marker is an empty file; only its name matters.
        Files.writeString(browsers.resolve(".velvotor-playwright-1.61.1-linux-" + (arm ? "arm64" : "x64")), "");
    }

    /**
     * Binds port 0 so the system picks a free port, then releases it and returns the number for
     * the config.
     */
    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private URI localPage() {
        return URI.create("http://127.0.0.1:" + page.getAddress().getPort() + "/");
    }

    @Test
    @Order(1)
    void preparedRuntimeServesAViewerThatMayControlThePage() throws Exception {
        // Only the first status line counts, so a READY line printed later would not hide an
        // earlier failure here.
        String status = server.output().stream().filter(line -> line.startsWith("[console] Browser-Laufzeit:")).findFirst().orElseThrow();
        assertEquals("[console] Browser-Laufzeit: READY – Browser-Worker läuft (100%)", status, server.output()::toString);
        // The prefix "[console] Zertifikat (SHA-256): " is 32 characters long, so the substring
        // leaves only the fingerprint.
        certificate = server.output().stream().filter(line -> line.startsWith("[console] Zertifikat (SHA-256): "))
                .findFirst().orElseThrow().substring(32);
        // 64 lowercase hex digits are the 32 bytes of a SHA-256 digest; the value is kept as the
        // pin for the viewers and for the third test's ticket check.
        assertTrue(certificate.matches("[0-9a-f]{64}"), certificate);
        assertEquals(streamPort, sidecar.health().get().streamPort());

        UUID displayId = UUID.randomUUID();
        // The session is created directly through the sidecar, without a display command, and
        // createAccess then issues a stream URI for it with the control flag set to true.
        sidecar.upsertSession(displayId, localPage(), 640, 360, 15, 2, false, false).get();
        Viewer viewer = Viewer.connect(sidecar.createAccess(displayId, UUID.randomUUID(), true, 640, 360, 15).get().streamUri(), certificate);
        // The first message must be text, or the cast fails; the hello must echo the display id,
        // the width 640 and control true.
        JsonObject hello = JsonParser.parseString((String) viewer.next()).getAsJsonObject();
        assertEquals(List.of("hello", displayId.toString(), "640", "true"), List.of(hello.get("type").getAsString(),
                hello.get("displayId").getAsString(), hello.get("width").getAsString(), hello.get("control").getAsString()));
        // Text and audio arriving before the first video message are skipped by nextKeyframe, but
        // that video message itself must be decodable.
        assertTrue(viewer.nextKeyframe().length > 0);

        // The click is sent as JSON over the viewer's own socket; the page handles it
        // asynchronously, so the URL is polled until the hash shows it.
        viewer.socket.sendText("{\"type\":\"CLICK\",\"x\":100,\"y\":120}", true).get();
        awaitTrue(() -> sidecar.health().get().details().getFirst().url().endsWith("#clicked-100-120"));
        // The new buffer reaches the connected viewer as a settings text message; nextText skips
        // any media frames sent in between.
        sidecar.updateLiveSettings(displayId, 6, null, null).get();
        assertEquals("{\"type\":\"settings\",\"bufferSeconds\":6}", viewer.nextText());
        sidecar.reloadAudio(displayId).get();
        // Deleting twice shows that deleting an unknown session reports false instead of failing.
        assertTrue(sidecar.deleteSession(displayId, false).get());
        assertFalse(sidecar.deleteSession(displayId, false).get());
        // The worker closes the viewer's socket when the session ends; closed holds the close
        // status, or fails if the socket errored.
        assertNotNull(viewer.closed.get(10, TimeUnit.SECONDS));
    }

    @Test
    @Order(2)
    void workerRefusesForgedAndExpiredTokensStrangersBlockedHostsAndTooManyDisplays() throws Exception {
        UUID displayId = UUID.randomUUID();
        sidecar.upsertSession(displayId, localPage(), 640, 360, 15, 2, false, false).get();
        // The finally block deletes this session, so the third test starts with no worker sessions
        // but its own.
        try {
            // The token is the query after "token="; split on the dot it gives a base64url payload
            // part and a signature part.
            String token = sidecar.createAccess(displayId, UUID.randomUUID(), false, 640, 360, 15).get().streamUri()
                    .getQuery().substring("token=".length());
            String[] parts = token.split("\\.");
            // Widens the decoded payload from view to view plus control but keeps the old
            // signature, so only the signature check can refuse it.
            String widened = base64(new String(Base64.getUrlDecoder().decode(parts[0]), StandardCharsets.UTF_8)
                    .replace("[\"view\"]", "[\"view\",\"control\"]").getBytes(StandardCharsets.UTF_8));
            // A fresh payload with exp one second in the past, signed correctly by sign, so only
            // the expiry can refuse it.
            String expired = base64(("{\"displayId\":\"" + displayId + "\",\"playerId\":\"" + UUID.randomUUID()
                    + "\",\"scopes\":[\"view\"],\"exp\":" + (System.currentTimeMillis() - 1000) + "}").getBytes(StandardCharsets.UTF_8));
            // Each refused token must make the WebSocket upgrade fail, which connect's get reports
            // as ExecutionException.
            for (String refused : List.of(widened + "." + parts[1], expired + "." + sign(expired))) {
                URI uri = URI.create("wss://127.0.0.1:" + streamPort + "/v1/stream?token=" + refused);
                assertThrows(ExecutionException.class, () -> Viewer.connect(uri, certificate));
            }
            // A request to the internal session endpoint without the sidecar's credentials must
            // get 401.
            assertEquals(401, HttpClient.newHttpClient().send(HttpRequest.newBuilder(
                            URI.create("http://127.0.0.1:" + internalPort + "/v1/sessions"))
                    .POST(HttpRequest.BodyPublishers.ofString("{}")).build(), HttpResponse.BodyHandlers.discarding()).statusCode());
            // The host matches the configured *.blocked.test pattern, and the worker's 403 text
            // comes back as the failure message.
            assertEquals("Sidecar returned HTTP 403: www.blocked.test is blocked", failure(sidecar.upsertSession(
                    UUID.randomUUID(), URI.create("https://www.blocked.test/"), 640, 360, 15, 2, false, false)));
            // This session is still active and max-active-displays is 1, so a second session must
            // get 429.
            assertTrue(failure(sidecar.upsertSession(UUID.randomUUID(), localPage(), 640, 360, 15, 2, false, false))
                    .startsWith("Sidecar returned HTTP 429: "));
        } finally {
            sidecar.deleteSession(displayId, false).get();
        }
    }

    @Test
    @Order(3)
    void openSendsTicketsToPlayersInRangeAndCloseWithdrawsThem() throws Exception {
        // Bob starts at 200,64,200, where he must not receive Kino's ticket.
        Player bob = server.console.join("Bob", 200, 64, 200);
        server.run(bob, "handshake Bob compatible");
        try {
            SessionTicket ticket = open("display open");
            // The owner's ticket carries control true, generation 1 for the first open, the pinned
            // fingerprint and Kino's box.
            assertEquals(List.of(1L, "https://example.com", true, certificate, 5, 66, 8, 1280, 3), List.of(ticket.generation(),
                    ticket.url(), ticket.control(), ticket.certificateSha256(), ticket.minX(), ticket.maxY(), ticket.maxZ(),
                    ticket.width(), ticket.bufferSeconds()));
            assertTrue(ticket.streamUri().startsWith("wss://127.0.0.1:" + streamPort + "/v1/stream?token="));
            assertTrue(server.command(alex, "display info").contains("Geöffnet: https://example.com (Generation 1)"));
            assertTrue(bob.pluginMessages().stream().noneMatch(message -> message.channel().equals("velvotor:session")));
            // Bob steps out and back in while his first access request is still in flight.
            server.console.execute("move Bob 10 64 10");
            server.console.tick(1);
            server.console.execute("move Bob 200 64 200");
            server.console.tick(1);
            server.console.execute("move Bob 10 64 10");
            server.tickUntil(() -> !tickets(bob).isEmpty(), SLOW);
            // The pause and extra ticks give a duplicate ticket from the earlier access request
            // time to arrive, so the count below can prove there is only one.
            Thread.sleep(1000);
            server.console.tick(5);
            assertEquals(1, tickets(bob).size());
            // Bob is only a viewer, so his ticket must not grant control.
            assertFalse(tickets(bob).getFirst().control());

            server.console.execute("cmd console display runtime");
            server.tickUntil(() -> server.printed("[console] - Kino: "), SLOW);
            // One session means only Kino's session is running, since the second test removed its
            // own.
            assertTrue(server.output().contains("[console] Worker 0.5.0-alpha.1 · Stream-Port " + streamPort + " · 1 Sitzungen"));
            assertEquals(List.of("Audio von 'Kino' neu gestartet."), commandAndWait(alex, "display audio"));

            assertEquals(List.of("Browser-Sitzung auf 'Kino' beendet."), commandAndWait(alex, "display close"));
            UUID displayId = ticket.displayId();
            // Closing must send Bob a close notice carrying exactly the display id his ticket was
            // for.
            assertEquals(displayId, SessionCloseWireCodec.decode(lastOn(bob, "velvotor:session_close")));
            // A second close finds nothing running and answers with the no-session message instead
            // of failing.
            assertEquals(List.of("Auf 'Kino' lief keine Browser-Sitzung."), commandAndWait(alex, "display close"));
        } finally {
            server.console.quit("Bob");
        }
    }

    @Test
    @Order(4)
    void bufferAndAdblockGoLiveWhileResolutionAndFpsRestartTheSession() throws Exception {
        SessionTicket first = open("display open");
        // The ticket count before the changes lets the test tell a restart, which sends a new
        // ticket, from a live update, which sends none.
        int tickets = tickets(alex).size();
        try {
            assertEquals(List.of("Einstellung buffer für 'Kino' gespeichert.", "Für die laufende Sitzung übernommen."),
                    commandAndWait(alex, "display settings buffer 5"));
            assertEquals(List.of("Einstellung adblock für 'Kino' gespeichert.", "Für die laufende Sitzung übernommen."),
                    commandAndWait(alex, "display settings adblock off"));
            // Buffer and adblock were applied to the running session, so no new ticket went out.
            assertEquals(tickets, tickets(alex).size());

            server.command(alex, "display settings fps 15");
            server.tickUntil(() -> tickets(alex).size() == tickets + 1, SLOW);
            assertEquals("Webseite auf 'Kino' geöffnet: https://example.com", alex.messages().getLast());
            SessionTicket restarted = tickets(alex).getLast();
            // The restart raises the generation by one and keeps the buffer of 5 set earlier,
            // alongside the new fps of 15.
            assertEquals(List.of(first.generation() + 1, 15, 5), List.of(restarted.generation(), restarted.fps(), restarted.bufferSeconds()));
        } finally {
            commandAndWait(alex, "display close");
        }
    }

    @Test
    @Order(5)
    void controlModeStartsOnlyForACompatibleControllerOfAnOpenPage() throws Exception {
        open("display open");
        try {
            assertEquals(List.of("Bedienmodus angefragt …"), server.command(alex, "display control"));
            // Requesting control sends START on the control-mode channel; the next line plays the
            // client's ACTIVE reply.
            assertEquals(ControlModeAction.START, ControlModeWireCodec.decode(lastOn(alex, "velvotor:control_mode")));
            server.run(alex, "control Alex active");
            // With control active, the same command ends it and sends STOP.
            assertEquals(List.of("Browser-Bedienmodus beendet."), server.command(alex, "display control"));
            assertEquals(ControlModeAction.STOP, ControlModeWireCodec.decode(lastOn(alex, "velvotor:control_mode")));

            Player carl = server.join("Carl");
            // The join code is taken from the second line of Alex's display info, by removing
            // everything up to and including "Code: ".
            server.command(carl, "display join " + server.command(alex, "display info").get(1).replaceAll(".*Code: ", ""));
            server.command(alex, "display trust Carl");
            // Carl is trusted but never sent a handshake, so he is refused with the message that
            // the handshake is still pending.
            assertEquals(List.of("Der Bedienmodus braucht den Fabric-Mod: Handshake ausstehend"), server.command(carl, "display control"));
            server.console.quit("Carl");
        } finally {
            commandAndWait(alex, "display close");
        }
    }

    @Test
    @Order(6)
    void deleteEndsTheSessionAndRemovesTheBrowserProfile() throws Exception {
        Player dora = ownerWithOpenPage("Dora", "Weg", 20);
        // The browser profile folder is named by the display id taken from the ticket, and it must
        // exist while the page is open.
        Path profile = server.dataFolder().resolve("browser-profiles").resolve(tickets(dora).getLast().displayId().toString());
        assertTrue(Files.isDirectory(profile));
        assertEquals(List.of("Display 'Weg' gelöscht."), server.command(dora, "display delete Weg"));
        // Deletion finishes on the worker side asynchronously, so the check polls until the folder
        // is gone and no session is left.
        awaitTrue(() -> !Files.exists(profile) && sidecar.health().get().sessions() == 0);
        server.console.quit("Dora");
    }

    @Test
    @Order(7)
    void anOfflineOwnersSessionExpiresAfterTheRetentionUnlessTheOwnerReturns() throws Exception {
        Player emil = ownerWithOpenPage("Emil", "Pause", 30);
        String displayId = tickets(emil).getLast().displayId().toString();
        // A retention of 2 s keeps the session alive for that long after the owner leaves.
        assertEquals(List.of("Die Sitzung von 'Pause' bleibt nach dem Verlassen 2 s erhalten."), server.command(emil, "display retention 2"));

        server.console.quit("Emil");
        // At the game's 20 ticks per second, 30 ticks is 1.5 s, so Emil is back within the
        // retention.
        server.console.tick(30);
        server.console.join("Emil", 0, 64, 0);
        server.console.tick(60);
        // Returning in time keeps the very same session, checked by its display id.
        assertEquals(List.of(displayId), sidecar.health().get().details().stream().map(SidecarSessionStatus::displayId).toList());

        server.console.quit("Emil");
        // 39 ticks is 1.95 s, just under the 2 s retention, so the session must still exist before
        // the wait for it to expire.
        server.console.tick(39);
        assertEquals(1, sidecar.health().get().sessions());
        server.tickUntil(() -> sidecar.health().join().sessions() == 0, SLOW);

        emil = server.console.join("Emil", 0, 64, 0);
        server.run(emil, "handshake Emil compatible");
        server.run(emil, "right Emil 30 65 4 WEST");
        // With retention 0, the session must end as soon as Emil leaves, which the final wait
        // checks.
        server.command(emil, "display retention 0");
        assertEquals("Webseite auf 'Pause' geöffnet: https://example.com", commandAndWait(emil, "display open").getLast());
        server.console.quit("Emil");
        server.tickUntil(() -> sidecar.health().join().sessions() == 0, SLOW);
    }

    @Test
    @Order(8)
    void aBusyStreamPortIsReportedByName() throws Exception {
        // A socket bound on all interfaces occupies the port, so the worker cannot bind its stream
        // port there.
        try (ServerSocket busy = new ServerSocket()) {
            busy.bind(new InetSocketAddress("0.0.0.0", 0));
            server.console.plugin().getConfig().set("runtime.stream-port", busy.getLocalPort());
            server.console.execute("cmd console display runtime start");
            server.tickUntil(() -> server.printed("[console] Browser-Laufzeit: FAILED"), SLOW);
            assertTrue(server.output().contains("[console] Browser-Laufzeit: FAILED – Browser-Worker konnte nicht starten:\nStream-Port "
                    + busy.getLocalPort() + " ist bereits belegt.\nBeende einen alten/manuell gestarteten Velvotor-Sidecar oder ändere "
                    + "runtime.stream-port in plugins/Velvotor/config.yml. (0%)"), server.output()::toString);
        }
        // Restores the real port so later tests get a working runtime again.
        server.console.plugin().getConfig().set("runtime.stream-port", streamPort);
        // Output lines from before the restart are excluded, because the READY line from
        // startRuntime is still in the output.
        int before = server.output().size();
        server.console.execute("cmd console display runtime start");
        server.tickUntil(() -> server.output().subList(before, server.output().size()).stream()
                .anyMatch(line -> line.startsWith("[console] Browser-Laufzeit: READY")), SLOW);
    }

    @Test
    @Order(9)
    void stoppingTheServerStopsTheWorkerWhileViewersWatch() throws Exception {
        open("display open");

        // A viewer's ticket was just sent, and closing the server must shut the worker down
        // cleanly even so.
        server.close();

        assertFalse(server.output().stream().anyMatch(line -> line.contains("Error occurred while disabling")), server.output()::toString);
        // A ConnectException from the health call shows that nothing is listening on the internal
        // port any more.
        assertInstanceOf(java.net.ConnectException.class, assertThrows(ExecutionException.class, () -> sidecar.health().get()).getCause());
    }

    /**
     * A new player with a compatible client, owning a display on the wall x = {@code x} (z 3..4)
     * that shows the default page.
     */
    private Player ownerWithOpenPage(String name, String display, int x) throws Exception {
        Player owner = server.join(name);
        server.run(owner, "handshake " + name + " compatible");
        server.command(owner, "display wand");
        server.run(owner, "left " + name + " " + x + " 64 3");
        server.run(owner, "right " + name + " " + x + " 65 4");
        server.command(owner, "display create " + display);
        server.run(owner, "right " + name + " " + x + " 65 4 WEST");
        // Opening must confirm with the default page URL, and the wait after it makes sure the
        // owner's ticket has arrived too.
        assertEquals("Webseite auf '" + display + "' geöffnet: https://example.com", commandAndWait(owner, "display open").getLast());
        server.tickUntil(() -> !tickets(owner).isEmpty(), SLOW);
        return owner;
    }

    /**
     * Always opens Alex's Kino; it counts Alex's tickets first so it can wait for the one this
     * open sends and return it.
     */
    private SessionTicket open(String command) throws Exception {
        int tickets = tickets(alex).size();
        assertEquals("Webseite auf 'Kino' geöffnet: https://example.com", commandAndWait(alex, command).getLast());
        server.tickUntil(() -> tickets(alex).size() > tickets, SLOW);
        return tickets(alex).getLast();
    }

    /**
     * Runs a command whose last answer comes back from the worker, and returns the chat lines up to
     * it without the "in progress" ones.
     */
    private List<String> commandAndWait(Player player, String command) throws Exception {
        int before = player.messages().size();
        // Answers that come back at once are counted, so the wait ends only on a later message
        // from the worker.
        int answeredAtOnce = server.command(player, command).size();
        server.tickUntil(() -> player.messages().size() > before + answeredAtOnce, SLOW);
        // The copy takes a snapshot of the chat lines before filtering them.
        return List.copyOf(player.messages().subList(before, player.messages().size())).stream()
                .filter(line -> !line.endsWith("…")).toList();
    }

    /**
     * Decodes every message Alex or another player got on the session channel, in order; a payload
     * that fails to decode fails the test as an AssertionError.
     */
    private static List<SessionTicket> tickets(Player player) {
        return player.pluginMessages().stream().filter(message -> message.channel().equals("velvotor:session"))
                .map(message -> {
                    try {
                        return SessionTicketWireCodec.decode(message.data());
                    } catch (IOException exception) {
                        throw new AssertionError(exception);
                    }
                }).toList();
    }

    private static byte[] lastOn(Player player, String channel) {
        // Keeps the last message on the channel; orElseThrow fails the test when none was sent.
        return player.pluginMessages().stream().filter(message -> message.channel().equals(channel))
                .reduce((first, second) -> second).orElseThrow().data();
    }

    /**
     * The future must fail; the message of the failure's cause is returned for an exact
     * comparison.
     */
    private static String failure(CompletableFuture<?> future) {
        ExecutionException exception = assertThrows(ExecutionException.class, future::get);
        return exception.getCause().getMessage();
    }

    private String sign(String payload) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        // The HMAC key is the sidecar secret from the plugin config as UTF-8 bytes, and the signed
        // data is the base64url payload text, which yields a valid token when joined with a dot.
        mac.init(new SecretKeySpec(server.console.plugin().getConfig().getString("sidecar.secret")
                .getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        return base64(mac.doFinal(payload.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * URL-safe base64 without padding, the encoding the token parts use.
     */
    private static String base64(byte[] bytes) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private interface Check {
        boolean test() throws Exception;
    }

    /**
     * Polls on wall-clock time every 200 ms for up to SLOW, for state that changes on the worker
     * rather than on server ticks.
     */
    private static void awaitTrue(Check check) throws Exception {
        long deadline = System.nanoTime() + SLOW.toNanos();
        while (!check.test()) {
            if (System.nanoTime() > deadline) throw new AssertionError("condition not reached");
            Thread.sleep(200);
        }
    }

    /**
     * A stream viewer as the client mod is one: it trusts the worker's certificate by its SHA-256
     * fingerprint from the ticket, not by name.
     */
    private static final class Viewer implements WebSocket.Listener {
        /**
         * Holds only complete messages: text as String, binary as byte[], in arrival order.
         */
        final BlockingQueue<Object> messages = new LinkedBlockingQueue<>();
        final CompletableFuture<Integer> closed = new CompletableFuture<>();
        /**
         * Fragments collect here until a call marked last completes the message.
         */
        private final StringBuilder text = new StringBuilder();
        private final ByteArrayOutputStream binary = new ByteArrayOutputStream();
        WebSocket socket;

        static Viewer connect(URI streamUri, String sha256) throws Exception {
            SSLContext tls = SSLContext.getInstance("TLS");
            // PinnedTrust is the only trust manager, so the connection stands or falls on the
            // fingerprint alone.
            tls.init(null, new TrustManager[] {new PinnedTrust(sha256)}, null);
            Viewer viewer = new Viewer();
            // A failed TLS handshake or a refused upgrade makes get throw ExecutionException.
            viewer.socket = HttpClient.newBuilder().sslContext(tls).build().newWebSocketBuilder()
                    .buildAsync(streamUri, viewer).get(20, TimeUnit.SECONDS);
            return viewer;
        }

        Object next() throws InterruptedException {
            // Waits at most 20 seconds; a null from poll means nothing came, and the test fails.
            Object message = messages.poll(20, TimeUnit.SECONDS);
            assertNotNull(message, "no stream message");
            return message;
        }

        String nextText() throws InterruptedException {
            Object message;
            // Skips binary messages; any other kind of message fails the test.
            while (!((message = next()) instanceof String)) {
                assertInstanceOf(byte[].class, message);
            }
            return (String) message;
        }

        /**
         * The first video message must already be decodable: SPS (NAL 7) and an IDR slice (NAL 5).
         */
        byte[] nextKeyframe() throws InterruptedException {
            Object message;
            // A first byte of 1 marks a video message; the only other kind allowed before it has a
            // first byte of 2.
            while (!((message = next()) instanceof byte[] bytes && bytes[0] == 1)) {
                assertTrue(message instanceof byte[] audio && audio[0] == 2, "unexpected " + message);
            }
            byte[] video = (byte[]) message;
            boolean sps = false;
            boolean idr = false;
            // Scans past the type byte for the three-byte start code 0 0 1; the bound keeps index
            // + 3 inside the array.
            for (int index = 1; index + 3 < video.length; index++) {
                if (video[index] == 0 && video[index + 1] == 0 && video[index + 2] == 1) {
                    // The low five bits give the NAL type: 0x67 & 0x1f is 7 for an SPS, and 0x65 &
                    // 0x1f is 5 for an IDR slice.
                    int type = video[index + 3] & 0x1f;
                    sps |= type == 7;
                    idr |= type == 5;
                }
            }
            assertTrue(sps && idr, "first video message is not a keyframe with SPS");
            return video;
        }

        @Override
        public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
            text.append(data);
            if (last) {
                messages.add(text.toString());
                text.setLength(0);
            }
            // The socket delivers the next message only once it is requested, so each call asks
            // for one more.
            webSocket.request(1);
            return null;
        }

        @Override
        public CompletionStage<?> onBinary(WebSocket webSocket, ByteBuffer data, boolean last) {
            // The bytes are copied out, because the buffer may be reused once this method returns.
            byte[] bytes = new byte[data.remaining()];
            data.get(bytes);
            binary.writeBytes(bytes);
            if (last) {
                messages.add(binary.toByteArray());
                binary.reset();
            }
            webSocket.request(1);
            return null;
        }

        @Override
        public CompletionStage<?> onClose(WebSocket webSocket, int statusCode, String reason) {
            closed.complete(statusCode);
            return null;
        }

        @Override
        public void onError(WebSocket webSocket, Throwable error) {
            // Completing exceptionally makes a waiter on closed throw instead of waiting until its
            // timeout.
            closed.completeExceptionally(error);
        }
    }

    /**
     * Accepts a server only when the SHA-256 of its leaf certificate's DER encoding, as hex
     * compared ignoring case, equals the pin; it checks neither host name nor issuer.
     */
    private static final class PinnedTrust extends X509ExtendedTrustManager {
        private final String sha256;

        PinnedTrust(String sha256) {
            this.sha256 = sha256;
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            try {
                String actual = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(chain[0].getEncoded()));
                if (!actual.equalsIgnoreCase(sha256)) throw new CertificateException("certificate fingerprint " + actual);
            } catch (java.security.NoSuchAlgorithmException exception) {
                throw new CertificateException(exception);
            }
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException {
            // The socket and engine variants run the same fingerprint check and nothing more.
            checkServerTrusted(chain, authType);
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine) throws CertificateException {
            checkServerTrusted(chain, authType);
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            // Used only on the client side, so every client-certificate check fails.
            throw new CertificateException("not a server");
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException {
            throw new CertificateException("not a server");
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine) throws CertificateException {
            throw new CertificateException("not a server");
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            // An empty issuer list, because trust depends on the fingerprint and not on any
            // issuer.
            return new X509Certificate[0];
        }
    }
}
