/*
 * Starts the plugin on the server. onEnable rewrites several config values and saves them, then
 * builds the services in dependency order: the display store and browser runtime first, then sync,
 * handshake and streaming, which are wired to each other through callbacks. It then registers
 * plugin-message channels, event listeners and the display command. The four fields hold the
 * services that onDisable must clear, save or close. If the sidecar settings are invalid, the
 * plugin disables itself and returns early, so later fields stay null, and onDisable checks each
 * one for null before using it.
 */
package online.velvotor.paper;

import java.security.SecureRandom;
import java.util.Base64;
import java.util.Objects;

import online.velvotor.paper.browser.BrowserActionService;
import online.velvotor.paper.command.DisplayCommand;
import online.velvotor.paper.control.ControlModeService;
import online.velvotor.paper.display.DisplayInteractionListener;
import online.velvotor.paper.display.DisplayRepository;
import online.velvotor.paper.display.DisplayService;
import online.velvotor.paper.display.DisplaySyncService;
import online.velvotor.paper.handshake.ClientStatus;
import online.velvotor.paper.handshake.HandshakeService;
import online.velvotor.paper.modlink.ModLinkService;
import online.velvotor.paper.runtime.BrowserRuntimeManager;
import online.velvotor.paper.selection.SelectionListener;
import online.velvotor.paper.selection.SelectionService;
import online.velvotor.paper.session.SessionLifecycleService;
import online.velvotor.paper.sidecar.SidecarClient;
import online.velvotor.paper.sidecar.SidecarSettings;
import online.velvotor.paper.stream.BrowserSessionRegistry;
import online.velvotor.paper.stream.ViewerStreamService;
import online.velvotor.paper.web.WebsiteAllowlist;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Only these four services are kept in fields, because onDisable needs them; every other service
 * lives only as a local in onEnable and is reachable through listeners, channels or the command.
 */
public final class VelvotorPlugin extends JavaPlugin {
    private HandshakeService handshakeService;
    private DisplayService displayService;
    private BrowserRuntimeManager runtimeManager;
    private ViewerStreamService viewerStreamService;

    @Override
    public void onEnable() {
        saveDefaultConfig();
        getConfig().options().copyDefaults(true);
        // Any other engine value, including a missing one read as the empty string, is overwritten
        // with server-stream and a warning is logged, so only the streamed mode is ever configured
        // after startup.
        if (!"server-stream".equalsIgnoreCase(getConfig().getString("browser.engine", ""))) {
            getLogger().warning("Velvotor 0.5 migrates browser.engine to server-stream; client-local multiplayer rendering is disabled.");
            getConfig().set("browser.engine", "server-stream");
        }
        // This runs before saveConfig, so a freshly generated secret and the derived sidecar URLs
        // are written to disk and reused on the next start.
        ensureRuntimeSecret();
        saveConfig();
        ModLinkService modLinkService = ModLinkService.fromConfig(this);
        SelectionService selectionService = new SelectionService();
        WebsiteAllowlist websiteAllowlist = new WebsiteAllowlist(this);
        SidecarClient sidecarClient;
        // SidecarSettings parsing is the one startup step guarded here; an
        // IllegalArgumentException stops onEnable before any listener, channel or command is
        // registered.
        try {
            sidecarClient = new SidecarClient(SidecarSettings.fromConfig(getConfig()));
        } catch (IllegalArgumentException exception) {
            getLogger().severe("Invalid sidecar configuration: " + exception.getMessage());
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        // The last three arguments are the configured limits on display width, height and number
        // per player, with defaults of 32, 18 and 5.
        displayService = new DisplayService(
                this,
                new DisplayRepository(this),
                getConfig().getInt("display.max-width-blocks", 32),
                getConfig().getInt("display.max-height-blocks", 18),
                getConfig().getInt("display.max-per-player", 5));
        // Stored displays are loaded before any listener or sync service exists, so loading does
        // not go through the change listener set further down.
        displayService.load();
        runtimeManager = new BrowserRuntimeManager(this);
        // When auto-start is false, prepare is skipped, but the manager is still created and still
        // closed in onDisable.
        if (getConfig().getBoolean("runtime.auto-start", true)) {
            runtimeManager.prepare();
        }
        DisplaySyncService displaySyncService = new DisplaySyncService(this, displayService);
        ControlModeService controlModeService = new ControlModeService(this);
        SessionLifecycleService sessionLifecycleService = new SessionLifecycleService(
                this, displayService, sidecarClient);
        // After a handshake, the handshake service calls displaySyncService.sendAll, which is how
        // a newly verified client receives the existing displays.
        handshakeService = new HandshakeService(this, modLinkService, displaySyncService::sendAll);
        BrowserSessionRegistry browserSessions = new BrowserSessionRegistry();
        viewerStreamService = new ViewerStreamService(this, displayService, handshakeService, sidecarClient,
                browserSessions, runtimeManager);
        viewerStreamService.start();
        // The sync service is limited to players whose handshake state is COMPATIBLE; the
        // predicate reads handshake state live each time, so it has to be set after
        // handshakeService exists.
        displaySyncService.setCompatibilityPredicate(player -> handshakeService.status(player).state()
                == ClientStatus.State.COMPATIBLE);
        // From here on, every display change is broadcast through displaySyncService.broadcastAll.
        displayService.setChangeListener(displaySyncService::broadcastAll);
        SelectionListener selectionListener = new SelectionListener(
                this, selectionService, getConfig().getInt("display.outline-particles-per-block", 2));

        // Handshake and control_mode are inbound, browser_action runs both ways, and session,
        // session_close and display are outbound only.
        getServer().getMessenger().registerIncomingPluginChannel(
                this, "velvotor:handshake", handshakeService);
        getServer().getMessenger().registerOutgoingPluginChannel(this, "velvotor:session");
        getServer().getMessenger().registerOutgoingPluginChannel(
                this, "velvotor:session_close");
        getServer().getMessenger().registerOutgoingPluginChannel(
                this, "velvotor:display");
        getServer().getMessenger().registerOutgoingPluginChannel(
                this, "velvotor:control_mode");
        getServer().getMessenger().registerOutgoingPluginChannel(
                this, "velvotor:browser_action");
        getServer().getMessenger().registerIncomingPluginChannel(
                this, "velvotor:browser_action", new BrowserActionService(this, displayService));
        getServer().getMessenger().registerIncomingPluginChannel(this, "velvotor:control_mode", controlModeService);
        getServer().getPluginManager().registerEvents(handshakeService, this);
        getServer().getPluginManager().registerEvents(selectionListener, this);
        getServer().getPluginManager().registerEvents(sessionLifecycleService, this);
        getServer().getPluginManager().registerEvents(new DisplayInteractionListener(displayService), this);
        getServer().getPluginManager().registerEvents(controlModeService, this);

        DisplayCommand displayCommand = new DisplayCommand(
                handshakeService, modLinkService, displayService, selectionService, selectionListener,
                sidecarClient, controlModeService, websiteAllowlist, sessionLifecycleService,
                runtimeManager, browserSessions, viewerStreamService, this);
        // getCommand returns null when display is not declared in the plugin descriptor, so
        // enabling fails here with a clear message instead of a later NullPointerException.
        var command = Objects.requireNonNull(getCommand("display"), "display command");
        command.setExecutor(displayCommand);
        command.setTabCompleter(displayCommand);

        getLogger().info("Velvotor " + getPluginMeta().getVersion() + " enabled for Minecraft 1.21.11 with "
                + displayService.size() + " stored displays");
    }

    @Override
    public void onDisable() {
        // Incoming channels are dropped first so no client messages arrive during shutdown;
        // displays are saved before the stream and runtime are closed.
        getServer().getMessenger().unregisterIncomingPluginChannel(this);
        if (handshakeService != null) handshakeService.clear();
        if (displayService != null) displayService.save();
        if (viewerStreamService != null) viewerStreamService.close();
        if (runtimeManager != null) runtimeManager.close();
    }

    /**
     * Sets the sidecar secret and derives the sidecar settings from the runtime section. A secret
     * shorter than 32 characters, or the GENERATE_AUTOMATICALLY marker, is replaced with 32 random
     * bytes in unpadded URL-safe Base64. That is 43 characters, so it passes the length check on
     * the next start.
     */
    private void ensureRuntimeSecret() {
        String current = getConfig().getString("sidecar.secret", "");
        if (current.length() < 32 || "GENERATE_AUTOMATICALLY".equals(current)) {
            byte[] secret = new byte[32];
            new SecureRandom().nextBytes(secret);
            getConfig().set("sidecar.secret", Base64.getUrlEncoder().withoutPadding().encodeToString(secret));
        }
        int internalPort = getConfig().getInt("runtime.internal-port", 8764);
        int streamPort = getConfig().getInt("runtime.stream-port", 8765);
        getConfig().set("sidecar.enabled", true);
        getConfig().set("sidecar.base-url", "http://127.0.0.1:" + internalPort);
        String publicHost = getConfig().getString("runtime.public-host", "auto");
        getConfig().set("sidecar.public-stream-url", "wss://" + publicHost + ":" + streamPort + "/v1/stream");
    }
}
