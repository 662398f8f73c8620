/*
 * Parses the /display command and its tab completion. It sends admin subcommands through a
 * permission check and player subcommands through a player-only check, and most player handlers
 * then act on the display the player is connected to. Input errors are thrown as
 * DisplayValidationException or IllegalArgumentException and caught in one place in onCommand,
 * which shows them as red chat text. Sidecar calls return futures, so their callbacks are moved
 * onto the server's main thread before they touch the session registry, the viewer streams or
 * chat. open and the settings changes for resolution and fps share startSession, so a running
 * browser restarts with the saved settings.
 */
package online.velvotor.paper.command;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import online.velvotor.paper.control.ControlModeService;
import online.velvotor.paper.display.DisplayGeometry;
import online.velvotor.paper.display.DisplayRecord;
import online.velvotor.paper.display.DisplayService;
import online.velvotor.paper.display.DisplaySettings;
import online.velvotor.paper.display.DisplayValidationException;
import online.velvotor.paper.handshake.ClientStatus;
import online.velvotor.paper.handshake.HandshakeService;
import online.velvotor.paper.modlink.ModLinkService;
import online.velvotor.paper.runtime.BrowserRuntimeManager;
import online.velvotor.paper.runtime.RuntimeState;
import online.velvotor.paper.runtime.RuntimeStatus;
import online.velvotor.paper.selection.Selection;
import online.velvotor.paper.selection.SelectionListener;
import online.velvotor.paper.selection.SelectionService;
import online.velvotor.paper.session.SessionLifecycleService;
import online.velvotor.paper.sidecar.SidecarClient;
import online.velvotor.paper.sidecar.SidecarSessionStatus;
import online.velvotor.paper.sidecar.SidecarStatus;
import online.velvotor.paper.stream.BrowserSessionRegistry;
import online.velvotor.paper.stream.ViewerStreamService;
import online.velvotor.paper.web.WebsiteAllowlist;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.jetbrains.annotations.NotNull;

/**
 * The /display command, the players' and admins' only way into the plug-in. Sidecar calls answer
 * on HTTP threads, so their results are handed back to the main thread before touching Bukkit or
 * the services.
 */
public final class DisplayCommand implements CommandExecutor, TabCompleter {
    /**
     * Permission that unlocks the admin subcommands. It also lets a player pass the owner and
     * control checks on any display, and its presence is passed along when deleting.
     */
    private static final String ADMIN = "velvotor.admin";
    /**
     * Subcommands that only a player may run, also used as the first-word tab suggestions. mod has
     * no case of its own in playerCommand and is reached through its default branch.
     */
    private static final List<String> PLAYER_SUBCOMMANDS = List.of(
            "help", "wand", "create", "list", "info", "join", "delete", "open", "close", "settings",
            "trust", "untrust", "retention", "control", "audio", "mod");
    /**
     * Tested before the player list in onCommand, so the console can run these too. They are
     * suggested only to holders of ADMIN.
     */
    private static final List<String> ADMIN_SUBCOMMANDS = List.of("runtime", "blocklist");
    /**
     * Keys accepted by settings, reused for its usage text, its unknown-key error and tab
     * completion.
     */
    private static final List<String> SETTINGS = List.of("resolution", "fps", "distance", "buffer", "adblock", "popups");

    /**
     * All collaborators are injected once and never replaced, and the command keeps no other state
     * of its own.
     */
    private final HandshakeService handshakes;
    private final ModLinkService modLinks;
    private final DisplayService displays;
    private final SelectionService selections;
    private final SelectionListener selectionListener;
    private final SidecarClient sidecar;
    private final ControlModeService controlMode;
    private final WebsiteAllowlist websiteAllowlist;
    private final SessionLifecycleService sessionLifecycle;
    private final BrowserRuntimeManager runtime;
    private final BrowserSessionRegistry browserSessions;
    private final ViewerStreamService viewerStreams;
    /**
     * Used only for the scheduler in onMainThread and for the logger in delete.
     */
    private final JavaPlugin plugin;

    public DisplayCommand(
            HandshakeService handshakes,
            ModLinkService modLinks,
            DisplayService displays,
            SelectionService selections,
            SelectionListener selectionListener,
            SidecarClient sidecar,
            ControlModeService controlMode,
            WebsiteAllowlist websiteAllowlist,
            SessionLifecycleService sessionLifecycle,
            BrowserRuntimeManager runtime,
            BrowserSessionRegistry browserSessions,
            ViewerStreamService viewerStreams,
            JavaPlugin plugin) {
        this.handshakes = handshakes;
        this.modLinks = modLinks;
        this.displays = displays;
        this.selections = selections;
        this.selectionListener = selectionListener;
        this.sidecar = sidecar;
        this.controlMode = controlMode;
        this.websiteAllowlist = websiteAllowlist;
        this.sessionLifecycle = sessionLifecycle;
        this.runtime = runtime;
        this.browserSessions = browserSessions;
        this.viewerStreams = viewerStreams;
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        // With no arguments the command behaves like help. The root locale keeps lower-casing
        // independent of the server's default locale, so "OPEN" matches "open".
        String subcommand = args.length == 0 ? "help" : args[0].toLowerCase(Locale.ROOT);
        try {
            if (subcommand.equals("help")) {
                help(sender, label);
            } else if (ADMIN_SUBCOMMANDS.contains(subcommand)) {
                // The permission is checked before dispatch, so neither admin handler has to check
                // it again.
                if (!sender.hasPermission(ADMIN)) throw new DisplayValidationException("Dafür fehlt dir die Berechtigung " + ADMIN + ".");
                if (subcommand.equals("runtime")) runtime(sender, args);
                else blocklist(sender, args);
            } else if (!PLAYER_SUBCOMMANDS.contains(subcommand)) {
                // The message echoes args[0] as typed, not the lower-cased form.
                throw new DisplayValidationException("Unbekannter Unterbefehl '" + args[0] + "'. Nutze /" + label + " help.");
            } else if (!(sender instanceof Player player)) {
                // Reached only for known player subcommands, so the console gets this message
                // rather than the unknown-subcommand one.
                throw new DisplayValidationException("/" + label + " " + subcommand + " können nur Spieler nutzen.");
            } else {
                playerCommand(player, subcommand, args);
            }
        } catch (DisplayValidationException | IllegalArgumentException exception) {
            sender.sendMessage(Component.text(exception.getMessage(), NamedTextColor.RED));
        }
        // Returning true every time stops Bukkit from printing the command's usage line, because
        // the handlers report their own errors.
        return true;
    }

    private void playerCommand(Player player, String subcommand, String[] args) throws DisplayValidationException {
        // Only called with a name from PLAYER_SUBCOMMANDS, so the default branch can only be
        // "mod".
        switch (subcommand) {
            case "wand" -> wand(player);
            case "create" -> create(player, args);
            case "list" -> list(player);
            case "info" -> info(player, args);
            // The code is the second word, and any further words are ignored.
            case "join" -> displays.connectByCode(player, argument(args, 1, "join <Code>"));
            case "delete" -> delete(player, args);
            case "open" -> open(player, args);
            case "close" -> close(player);
            case "settings" -> settings(player, args);
            case "trust", "untrust" -> trust(player, args, subcommand.equals("trust"));
            case "retention" -> retention(player, args);
            case "control" -> control(player);
            case "audio" -> audio(player);
            default -> mod(player);
        }
    }

    private void help(CommandSender sender, String label) {
        sender.sendMessage(Component.text("Velvotor-Displays:", NamedTextColor.YELLOW));
        // Copied into an ArrayList because List.of is immutable and the admin lines may be
        // appended.
        List<String> lines = new ArrayList<>(List.of(
                "wand – Auswahlwerkzeug: Linksklick Ecke 1, Rechtsklick Ecke 2",
                "create [Name] – Display aus der Auswahl erstellen",
                "list – deine Displays",
                "info [Display] – Details zu einem Display",
                "join <Code> – mit einem Display verbinden",
                "delete <Display> – Display löschen",
                "open [URL] – Webseite auf deinem Display öffnen",
                "close – Browser-Sitzung beenden",
                "settings <resolution|fps|distance|buffer|adblock|popups> <Wert>",
                "trust <Spieler> / untrust <Spieler> – Steuerrecht vergeben oder entziehen",
                "retention <Sekunden> – wie lange die Sitzung nach deinem Verlassen bleibt",
                "control – Browser-Bedienmodus an oder aus",
                "audio – Audio der Sitzung neu starten",
                "mod – Status deines Fabric-Mods"));
        // Admin lines appear only for senders who could actually run them through onCommand.
        if (sender.hasPermission(ADMIN)) {
            lines.add("runtime [start] – Browser-Laufzeit prüfen oder starten");
            lines.add("blocklist reload – Sperrliste neu laden");
        }
        // Each line is prefixed with the label actually typed, so an alias shows up in the help.
        lines.forEach(line -> sender.sendMessage(Component.text("/" + label + " " + line, NamedTextColor.GRAY)));
    }

    private void wand(Player player) {
        // addItem returns the items it could not place, so a non-empty map means the wand did not
        // fit.
        if (!player.getInventory().addItem(selectionListener.createWand()).isEmpty()) {
            player.sendMessage(Component.text("Dein Inventar ist voll.", NamedTextColor.RED));
            return;
        }
        player.sendMessage(Component.text(
                "Auswahlwerkzeug erhalten: Linksklick setzt Ecke 1, Rechtsklick Ecke 2, dann /display create.",
                NamedTextColor.GREEN));
    }

    private void create(Player player, String[] args) throws DisplayValidationException {
        // A missing selection and a half-finished one both lead to the same hint to use the wand.
        Selection selection = selections.get(player.getUniqueId()).filter(Selection::isComplete)
                .orElseThrow(() -> new DisplayValidationException(
                        "Wähle zuerst mit /display wand zwei Ecken einer Wand aus."));
        // Throws when the corners share neither x nor z, before anything is stored.
        DisplayGeometry geometry = DisplayGeometry.between(selection.first(), selection.second());
        // All words after "create" form the name, spaces kept. With none, the service picks a
        // default name for this owner.
        String name = args.length > 1 ? rest(args, 1) : displays.nextDefaultName(player.getUniqueId());
        DisplayRecord display = displays.create(player, name, selection.worldName(), geometry);
        // The selection and one wand are used up only after create succeeded, so a failing create
        // leaves both in place.
        selections.clear(player.getUniqueId());
        selectionListener.removeOneWand(player);
        player.sendMessage(Component.text("Display '" + display.name() + "' erstellt (" + size(display)
                + "). Verbindungscode: " + display.connectionCode(), NamedTextColor.GREEN));
    }

    private void list(Player player) {
        List<DisplayRecord> owned = displays.listOwned(player.getUniqueId());
        if (owned.isEmpty()) {
            player.sendMessage(Component.text("Du hast noch keine Displays.", NamedTextColor.YELLOW));
            return;
        }
        player.sendMessage(Component.text("Deine Displays (" + owned.size() + "):", NamedTextColor.YELLOW));
        for (DisplayRecord display : owned) {
            player.sendMessage(Component.text("- " + display.name() + " · Code " + display.connectionCode()
                    + " · " + display.worldName() + " · " + size(display), NamedTextColor.GRAY));
        }
    }

    private void info(Player player, String[] args) throws DisplayValidationException {
        // With a name, any display the service finds visible to the player is shown; without one,
        // the connected display is shown.
        DisplayRecord display = args.length > 1
                ? displays.findVisible(player, rest(args, 1))
                        .orElseThrow(() -> new DisplayValidationException("Display nicht gefunden."))
                : current(player);
        DisplaySettings settings = display.settings();
        // Trusted players are shown by name while online and as their UUID otherwise.
        List<String> controllers = display.controllerIds().stream().map(DisplayCommand::playerName).toList();
        player.sendMessage(Component.text("Display '" + display.name() + "'", NamedTextColor.YELLOW));
        List<String> lines = List.of(
                "Besitzer: " + display.ownerName() + " · Code: " + display.connectionCode(),
                "Größe: " + size(display) + " in " + display.worldName(),
                "Auflösung: " + settings.width() + "x" + settings.height() + " · " + settings.fps() + " FPS · Reichweite "
                        + settings.interactionDistance() + " Blöcke · Buffer " + settings.bufferSeconds() + " s",
                "Werbeblocker: " + onOff(settings.adblockEnabled()) + " · Popups: " + onOff(settings.popupsEnabled()),
                "Steuern dürfen: " + (controllers.isEmpty() ? "nur der Besitzer" : String.join(", ", controllers)),
                "Sitzung bleibt nach dem Verlassen des Besitzers " + display.sessionRetentionSeconds() + " s",
                browserSessions.get(display.id())
                        .map(session -> "Geöffnet: " + session.url() + " (Generation " + session.generation() + ")")
                        .orElse("Keine Webseite geöffnet"));
        lines.forEach(line -> player.sendMessage(Component.text(line, NamedTextColor.GRAY)));
    }

    private void delete(Player player, String[] args) throws DisplayValidationException {
        // Only checks that a name is present; the full name is then rebuilt from all remaining
        // words.
        argument(args, 1, "delete <Display>");
        DisplayRecord display = displays.delete(player, rest(args, 1), player.hasPermission(ADMIN));
        // The returned record keeps the id and name usable for the cleanup and the message below.
        UUID displayId = display.id();
        // Local cleanup runs at once, without waiting for the sidecar, so viewers lose the display
        // even if the sidecar call later fails.
        sessionLifecycle.cancel(displayId);
        browserSessions.close(displayId);
        viewerStreams.sessionClosed(displayId);
        // true also removes the browser profile, so nothing of the display is left behind.
        sidecar.deleteSession(displayId, true).exceptionally(error -> {
            // A failure is only logged, and the player still gets the success message below.
            plugin.getLogger().warning("Could not end the browser session of deleted display " + displayId + ": "
                    + sidecar.errorMessage(error));
            // The value is discarded; it only satisfies the type exceptionally needs.
            return false;
        });
        player.sendMessage(Component.text("Display '" + display.name() + "' gelöscht.", NamedTextColor.GREEN));
    }

    private void open(Player player, String[] args) throws DisplayValidationException {
        DisplayRecord display = current(player);
        // A connected display and control rights are required before the URL is even parsed.
        requireControl(player, display);
        // Only the word right after "open" is taken as the URL. Without one, the sidecar's default
        // URL is used, and it still passes through the allowlist check.
        URI url = args.length > 1 ? parseUrl(args[1]) : sidecar.defaultUrl();
        if (!websiteAllowlist.isAllowed(url)) {
            throw new DisplayValidationException("Diese Webseite ist nicht erlaubt: nur https-Adressen, die nicht gesperrt sind.");
        }
        startSession(player, display, url);
    }

    /**
     * Used by open and by settings that need a new browser: a new generation makes the viewers
     * get fresh tickets.
     */
    private void startSession(Player player, DisplayRecord display, URI url) {
        DisplaySettings settings = display.settings();
        player.sendMessage(Component.text("Öffne " + url + " auf '" + display.name() + "' …", NamedTextColor.GRAY));
        // Every current setting is sent. The future completes off the main thread, so the callback
        // is rescheduled there before it touches Bukkit or the registries.
        sidecar.upsertSession(display.id(), url, settings.width(), settings.height(), settings.fps(),
                        settings.bufferSeconds(), settings.adblockEnabled(), settings.popupsEnabled())
                .whenComplete((ignored, error) -> onMainThread(() -> {
                    // On error nothing local changes, and the registry and viewers keep their
                    // previous state.
                    if (error != null) {
                        player.sendMessage(Component.text(sidecar.errorMessage(error), NamedTextColor.RED));
                        return;
                    }
                    // The registry is updated only after the sidecar has accepted the session.
                    browserSessions.open(display.id(), url, settings.bufferSeconds());
                    // Any pending lifecycle task for this display is cancelled because a session
                    // is open again.
                    sessionLifecycle.cancel(display.id());
                    // The display is re-read so viewers get the newest stored record, falling back
                    // to the passed one if it is no longer found.
                    viewerStreams.sessionOpened(displays.findById(display.id()).orElse(display));
                    player.sendMessage(Component.text("Webseite auf '" + display.name() + "' geöffnet: " + url,
                            NamedTextColor.GREEN));
                }));
    }

    private void close(Player player) throws DisplayValidationException {
        DisplayRecord display = current(player);
        requireControl(player, display);
        // Passes false, where delete passes true to also remove the browser profile.
        sidecar.deleteSession(display.id(), false).whenComplete((closed, error) -> onMainThread(() -> {
            if (error != null) {
                player.sendMessage(Component.text(sidecar.errorMessage(error), NamedTextColor.RED));
                return;
            }
            // Local state is cleared after any successful reply, even when the sidecar reports
            // nothing was running.
            browserSessions.close(display.id());
            viewerStreams.sessionClosed(display.id());
            // closed tells whether a session actually existed, which picks the green or the yellow
            // message.
            player.sendMessage(closed
                    ? Component.text("Browser-Sitzung auf '" + display.name() + "' beendet.", NamedTextColor.GREEN)
                    : Component.text("Auf '" + display.name() + "' lief keine Browser-Sitzung.", NamedTextColor.YELLOW));
        }));
    }

    private void settings(Player player, String[] args) throws DisplayValidationException {
        DisplayRecord display = current(player);
        // Only the owner or an ADMIN holder may change settings; control rights alone are not
        // enough.
        requireOwner(player, display);
        // Only the key is lower-cased, so "FPS" works while the value keeps its case.
        String key = argument(args, 1, "settings <" + String.join("|", SETTINGS) + "> <Wert>").toLowerCase(Locale.ROOT);
        // A value is required for every key, including resolution, which then re-reads its words
        // itself.
        String value = argument(args, 2, "settings " + key + " <Wert>");
        DisplaySettings current = display.settings();
        DisplaySettings updated = switch (key) {
            case "resolution" -> {
                // Resolution joins every word from index 2, so a value containing spaces reaches
                // the parser whole. Elements 0 and 1 of the result are passed as width and height.
                int[] resolution = DisplaySettings.resolution(rest(args, 2));
                yield current.withResolution(resolution[0], resolution[1]);
            }
            // number only rejects text that is not an int.
            case "fps" -> current.withFps(number(value));
            case "distance" -> current.withInteractionDistance(number(value));
            case "buffer" -> current.withBufferSeconds(number(value));
            case "adblock" -> current.withAdblockEnabled(onOff(value));
            case "popups" -> current.withPopupsEnabled(onOff(value));
            default -> throw new DisplayValidationException("Unbekannte Einstellung '" + key + "'. Erlaubt: "
                    + String.join(", ", SETTINGS) + ".");
        };
        // Saved before the live session is touched, so the stored value changes even if the live
        // update later fails.
        DisplayRecord saved = displays.updateSettings(display.id(), updated);
        player.sendMessage(Component.text("Einstellung " + key + " für '" + display.name() + "' gespeichert.",
                NamedTextColor.GREEN));
        Optional<BrowserSessionRegistry.ActiveSession> session = browserSessions.get(display.id());
        // Without an open session the new value waits for the next open, which reads it from the
        // record.
        if (session.isEmpty()) return;
        switch (key) {
            // Resolution and fps restart the session at its current URL, using the just-saved
            // record.
            case "resolution", "fps" -> startSession(player, saved, session.get().url());
            // Buffer, adblock and popups go out as a live update with the changed value set and
            // the other two left null. Distance needs no sidecar call and hits the empty default.
            case "buffer" -> applyLive(player, saved, updated.bufferSeconds(), null, null);
            case "adblock" -> applyLive(player, saved, null, updated.adblockEnabled(), null);
            case "popups" -> applyLive(player, saved, null, null, updated.popupsEnabled());
            default -> { }
        }
    }

    private void applyLive(Player player, DisplayRecord display, Integer bufferSeconds, Boolean adblock, Boolean popups) {
        sidecar.updateLiveSettings(display.id(), bufferSeconds, adblock, popups)
                .whenComplete((ignored, error) -> onMainThread(() -> {
                    if (error != null) {
                        player.sendMessage(Component.text(sidecar.errorMessage(error), NamedTextColor.RED));
                        return;
                    }
                    // Only the buffer has a local copy in the registry, and it is updated after
                    // the sidecar succeeds.
                    if (bufferSeconds != null) browserSessions.updateBuffer(display.id(), bufferSeconds);
                    player.sendMessage(Component.text("Für die laufende Sitzung übernommen.", NamedTextColor.GRAY));
                }));
    }

    private void trust(Player player, String[] args, boolean grant) throws DisplayValidationException {
        DisplayRecord display = current(player);
        requireOwner(player, display);
        String name = argument(args, 1, (grant ? "trust" : "untrust") + " <Spieler>");
        // Matched by exact name among online players, so an offline player cannot be trusted or
        // untrusted this way.
        Player target = Bukkit.getPlayerExact(name);
        if (target == null) throw new DisplayValidationException("Spieler '" + name + "' ist nicht online.");
        if (grant) displays.grantController(display.id(), target.getUniqueId());
        else displays.revokeController(display.id(), target.getUniqueId());
        // Uses the target's own name as the server knows it, not the typed text.
        player.sendMessage(Component.text(target.getName() + " darf '" + display.name()
                + (grant ? "' jetzt steuern." : "' nicht mehr steuern."), NamedTextColor.GREEN));
    }

    private void retention(Player player, String[] args) throws DisplayValidationException {
        DisplayRecord display = current(player);
        requireOwner(player, display);
        String value = argument(args, 1, "retention <Sekunden>");
        long seconds;
        try {
            // Parsed as a long. The message reads the value back from the returned record, so it
            // shows what the service actually stored.
            seconds = Long.parseLong(value);
        } catch (NumberFormatException exception) {
            throw new DisplayValidationException("'" + value + "' ist keine gültige Zahl.");
        }
        DisplayRecord updated = displays.updateSessionRetention(display.id(), seconds);
        player.sendMessage(Component.text("Die Sitzung von '" + display.name() + "' bleibt nach dem Verlassen "
                + updated.sessionRetentionSeconds() + " s erhalten.", NamedTextColor.GREEN));
    }

    private void control(Player player) throws DisplayValidationException {
        // Running the command again while the mode is active turns it off without any other
        // checks.
        if (controlMode.isActive(player)) {
            controlMode.forceDeactivate(player, true);
            return;
        }
        DisplayRecord display = current(player);
        // Needs an open page and control rights, then a compatible client mod, before the mode is
        // requested.
        requireSession(display);
        requireControl(player, display);
        ClientStatus status = handshakes.status(player);
        if (status.state() != ClientStatus.State.COMPATIBLE) {
            throw new DisplayValidationException("Der Bedienmodus braucht den Fabric-Mod: " + status.detail());
        }
        controlMode.activate(player);
        // The message only confirms that the request was sent.
        player.sendMessage(Component.text("Bedienmodus angefragt …", NamedTextColor.GRAY));
    }

    private void audio(Player player) throws DisplayValidationException {
        DisplayRecord display = current(player);
        requireControl(player, display);
        requireSession(display);
        // The reply is always shown on the main thread, either as success or as the sidecar's
        // error text.
        sidecar.reloadAudio(display.id()).whenComplete((ignored, error) -> onMainThread(() -> player.sendMessage(
                error == null
                        ? Component.text("Audio von '" + display.name() + "' neu gestartet.", NamedTextColor.GREEN)
                        : Component.text(sidecar.errorMessage(error), NamedTextColor.RED))));
    }

    private void mod(Player player) {
        ClientStatus status = handshakes.status(player);
        boolean compatible = status.state() == ClientStatus.State.COMPATIBLE;
        // When the status carries no handshake, no version suffix is added.
        String version = status.handshake() == null ? "" : " (Mod " + status.handshake().modVersion() + ")";
        player.sendMessage(Component.text(status.detail() + version, compatible ? NamedTextColor.GREEN : NamedTextColor.YELLOW));
        // Download links are sent only to players whose client is not compatible.
        if (!compatible) modLinks.send(player);
    }

    private void runtime(CommandSender sender, String[] args) {
        // Only the word "start", in any case, triggers preparation; anything else shows the
        // status.
        if (args.length > 1 && args[1].equalsIgnoreCase("start")) {
            sender.sendMessage(Component.text("Browser-Laufzeit wird vorbereitet …", NamedTextColor.GRAY));
            // The status is shown when preparation completes, on the main thread.
            runtime.prepare().thenAccept(status -> onMainThread(() -> runtimeStatus(sender, status)));
            return;
        }
        // Local runtime status is printed at once. Sidecar health follows as separate messages, or
        // as a single error line when the worker cannot be reached.
        runtimeStatus(sender, runtime.status());
        sidecar.health().whenComplete((health, error) -> onMainThread(() -> {
            if (error != null) {
                sender.sendMessage(Component.text("Worker: " + sidecar.errorMessage(error), NamedTextColor.RED));
                return;
            }
            workerStatus(sender, health);
        }));
    }

    private void runtimeStatus(CommandSender sender, RuntimeStatus status) {
        // Green when ready, red only for FAILED, and yellow for every other state.
        NamedTextColor color = status.ready() ? NamedTextColor.GREEN
                : status.state() == RuntimeState.FAILED ? NamedTextColor.RED : NamedTextColor.YELLOW;
        sender.sendMessage(Component.text("Browser-Laufzeit: " + status.state() + " – " + status.detail()
                + " (" + status.progressPercent() + "%)", color));
        sender.sendMessage(Component.text("Node: " + orDash(status.nodeVersion()) + " · Chromium: "
                + orDash(status.chromiumVersion()) + " · FFmpeg: " + (status.ffmpegAvailable() ? "ja" : "nein"),
                NamedTextColor.GRAY));
        // The fingerprint line is left out when the string is empty.
        if (!status.certificateSha256().isEmpty()) {
            sender.sendMessage(Component.text("Zertifikat (SHA-256): " + status.certificateSha256(), NamedTextColor.GRAY));
        }
    }

    private void workerStatus(CommandSender sender, SidecarStatus health) {
        sender.sendMessage(Component.text("Worker " + health.version() + " · Stream-Port " + health.streamPort()
                + " · " + health.sessions() + " Sitzungen", NamedTextColor.GREEN));
        for (SidecarSessionStatus session : health.details()) {
            // Each sidecar session is labelled with its display's name where the id can be
            // resolved.
            sender.sendMessage(Component.text("- " + displayName(session.displayId()) + ": " + session.url() + " · "
                    + session.clients() + " Zuschauer · " + session.width() + "x" + session.height() + " @ "
                    + session.fps() + " FPS · Audio: " + session.audioStatus(), NamedTextColor.GRAY));
        }
    }

    private void blocklist(CommandSender sender, String[] args) throws DisplayValidationException {
        // The second word must be "reload", in any case.
        if (!argument(args, 1, "blocklist reload").equalsIgnoreCase("reload")) {
            throw new DisplayValidationException("Nutze /display blocklist reload.");
        }
        try {
            // The rule count comes from reload. I/O and runtime errors are shown in chat together
            // with the file path and are not rethrown.
            int rules = websiteAllowlist.reload();
            sender.sendMessage(Component.text("Sperrliste neu geladen: " + rules + " Regeln.", NamedTextColor.GREEN));
        } catch (IOException | RuntimeException exception) {
            sender.sendMessage(Component.text("Sperrliste " + websiteAllowlist.file() + " konnte nicht gelesen werden: "
                    + exception.getMessage(), NamedTextColor.RED));
        }
    }

    @Override
    public List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        boolean admin = sender.hasPermission(ADMIN);
        List<String> options = List.of();
        String subcommand = args[0].toLowerCase(Locale.ROOT);
        // First word: the player list, plus the admin list for ADMIN holders.
        if (args.length == 1) {
            options = new ArrayList<>(PLAYER_SUBCOMMANDS);
            if (admin) options.addAll(ADMIN_SUBCOMMANDS);
        } else if (args.length == 2) {
            options = switch (subcommand) {
                case "settings" -> SETTINGS;
                case "trust", "untrust" -> Bukkit.getOnlinePlayers().stream().map(Player::getName).toList();
                // Only the sender's own displays are suggested here.
                case "delete", "info" -> sender instanceof Player player
                        ? displays.listOwned(player.getUniqueId()).stream().map(DisplayRecord::name).toList()
                        : List.of();
                case "runtime" -> admin ? List.of("start") : List.of();
                case "blocklist" -> admin ? List.of("reload") : List.of();
                default -> List.of();
            };
        } else if (args.length == 3 && subcommand.equals("settings")) {
            options = switch (args[1].toLowerCase(Locale.ROOT)) {
                case "resolution" -> List.of("360p", "HD", "FullHD");
                case "fps" -> List.of("15", "30", "60");
                case "adblock", "popups" -> List.of("on", "off");
                default -> List.of();
            };
        }
        // Suggestions are filtered by the last word, case-insensitively. For example, "se" keeps
        // only "settings".
        String prefix = args[args.length - 1].toLowerCase(Locale.ROOT);
        return options.stream().filter(option -> option.toLowerCase(Locale.ROOT).startsWith(prefix)).toList();
    }

    private DisplayRecord current(Player player) throws DisplayValidationException {
        // Most player handlers start here, so being disconnected always gives this hint.
        return displays.current(player).orElseThrow(() -> new DisplayValidationException(
                "Du bist mit keinem Display verbunden. Klicke ein Display an oder nutze /display join <Code>."));
    }

    private static void requireControl(Player player, DisplayRecord display) throws DisplayValidationException {
        // ADMIN bypasses the display's own control list.
        if (!display.canControl(player.getUniqueId()) && !player.hasPermission(ADMIN)) {
            throw new DisplayValidationException("Du darfst '" + display.name() + "' nicht steuern.");
        }
    }

    private static void requireOwner(Player player, DisplayRecord display) throws DisplayValidationException {
        // The owner is compared by UUID, and ADMIN bypasses the check.
        if (!display.ownerId().equals(player.getUniqueId()) && !player.hasPermission(ADMIN)) {
            throw new DisplayValidationException("Nur der Besitzer darf '" + display.name() + "' ändern.");
        }
    }

    private void requireSession(DisplayRecord display) throws DisplayValidationException {
        // Checks the local registry only, not the sidecar.
        if (browserSessions.get(display.id()).isEmpty()) {
            throw new DisplayValidationException("Auf '" + display.name() + "' ist keine Webseite geöffnet. Nutze /display open.");
        }
    }

    private void onMainThread(Runnable task) {
        // The Bukkit scheduler runs the task on the main server thread at a later tick.
        plugin.getServer().getScheduler().runTask(plugin, task);
    }

    private static String argument(String[] args, int index, String usage) throws DisplayValidationException {
        // The usage text always says /display, whatever alias was typed.
        if (args.length <= index) throw new DisplayValidationException("Nutze /display " + usage + ".");
        return args[index];
    }

    /**
     * Names may contain spaces, so everything from index on is one argument.
     */
    private static String rest(String[] args, int index) {
        // For example, args ["create", "My", "Wall"] with index 1 yields "My Wall".
        return String.join(" ", Arrays.copyOfRange(args, index, args.length));
    }

    private static int number(String value) throws DisplayValidationException {
        try {
            // Integer.parseInt accepts a leading "+" but rejects decimals and values outside the
            // int range.
            return Integer.parseInt(value);
        } catch (NumberFormatException exception) {
            throw new DisplayValidationException("'" + value + "' ist keine gültige Zahl.");
        }
    }

    private static boolean onOff(String value) throws DisplayValidationException {
        // Accepts on/an and off/aus in any case; anything else is rejected.
        return switch (value.toLowerCase(Locale.ROOT)) {
            case "on", "an" -> true;
            case "off", "aus" -> false;
            default -> throw new DisplayValidationException("Nutze on oder off.");
        };
    }

    private static String onOff(boolean value) {
        // Formats a flag the same way the string overload accepts it back.
        return value ? "an" : "aus";
    }

    private static URI parseUrl(String value) throws DisplayValidationException {
        try {
            // new URI accepts relative URIs and any scheme. Scheme rules are left to
            // websiteAllowlist in open.
            return new URI(value);
        } catch (URISyntaxException exception) {
            throw new DisplayValidationException("'" + value + "' ist keine gültige URL.");
        }
    }

    private static String size(DisplayRecord display) {
        // Corners (0,64,0) and (0,66,3) give plane X, width 4 and height 3, so this shows "4x3
        // Blöcke".
        return display.geometry().width() + "x" + display.geometry().height() + " Blöcke";
    }

    private static String orDash(String value) {
        // Both null and empty become a dash.
        return value == null || value.isEmpty() ? "–" : value;
    }

    private static String playerName(UUID playerId) {
        Player player = Bukkit.getPlayer(playerId);
        // Offline players are shown by UUID string.
        return player == null ? playerId.toString() : player.getName();
    }

    /**
     * The sidecar reports ids as strings. Unparsable ids and unknown displays both fall back to
     * the raw id.
     */
    private String displayName(String displayId) {
        try {
            return displays.findById(UUID.fromString(displayId)).map(DisplayRecord::name).orElse(displayId);
        } catch (IllegalArgumentException exception) {
            return displayId;
        }
    }
}
