/*
 * Checks the messages between the plug-in and the client mod end to end on a TestServer. It covers
 * handshakes sent as commands or as raw plugin messages, the display sync packets sent back on
 * velvotor:display, the mod-download hint, control-mode packets that lock movement, and browser
 * actions relayed from a controller to the other viewers. Incoming payloads are injected through
 * the server's messenger by send, and each player's outgoing payloads are read back per channel by
 * sent, so each test drives a service and then asserts on what each player received. The last test
 * calls the wire codecs directly with cut, extended or altered payloads.
 */
package online.velvotor.paper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;

import online.velvotor.protocol.BrowserAction;
import online.velvotor.protocol.BrowserActionType;
import online.velvotor.protocol.BrowserActionWireCodec;
import online.velvotor.protocol.ControlModeWireCodec;
import online.velvotor.protocol.DisplayDefinition;
import online.velvotor.protocol.DisplayFacing;
import online.velvotor.protocol.DisplaySyncMessage;
import online.velvotor.protocol.DisplaySyncWireCodec;
import online.velvotor.protocol.HandshakeMessage;
import online.velvotor.protocol.HandshakeWireCodec;
import online.velvotor.protocol.SessionCloseWireCodec;
import online.velvotor.protocol.SessionTicketWireCodec;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The plug-in ⇄ client mod messages, through the services that send and receive them.
 */
class ClientProtocolTest {
    /**
     * A fresh temporary directory for each test; the HTTPS loop resolves one subfolder per URL so
     * that every server it starts has its own data.
     */
    @TempDir
    Path root;

    /**
     * Keeps only the payloads on the given channel, in the order they were sent, so tests can take
     * the first or the last packet.
     */
    private static List<byte[]> sent(Player player, String channel) {
        return player.pluginMessages().stream().filter(message -> message.channel().equals(channel))
                .map(Player.PluginMessage::data).toList();
    }

    /**
     * Dispatches the bytes as if the client had sent them on the channel, without going through
     * any codec, so malformed payloads reach the plug-in's listener unchanged.
     */
    private static void send(TestServer server, Player player, String channel, byte[] payload) {
        server.console.server().getMessenger().dispatchIncomingMessage(player, channel, payload);
    }

    @Test
    void handshakesDecideWhoGetsTheDisplays() throws Exception {
        try (TestServer server = TestServer.offline(root, "")) {
            Player alex = server.join("Alex");
            // The display exists before the other players join, so a compatible client must
            // receive it when its handshake arrives.
            server.createDisplay(alex, "Kino");
            Player bob = server.join("Bob");
            Player carl = server.join("Carl");
            Player dora = server.join("Dora");

            server.run(bob, "handshake Bob compatible");
            // The incompatible handshake reports a protocol version one above the current one, as
            // the status message checked later shows.
            server.run(carl, "handshake Carl incompatible");
            byte[] valid = HandshakeWireCodec.encode(new HandshakeMessage(HandshakeMessage.PROTOCOL_VERSION, "1.21.11", "1.0", Set.of()));
            // A correctly encoded handshake with one extra trailing byte must be rejected as a
            // whole, which leaves this player's mod status as an invalid handshake.
            send(server, dora, "velvotor:handshake", Arrays.copyOf(valid, valid.length + 1));

            List<byte[]> sync = sent(bob, "velvotor:display");
            // A compatible client first gets a clear packet and then the display, so the
            // definition is in the second packet.
            assertEquals(DisplaySyncMessage.clear(), DisplaySyncWireCodec.decode(sync.get(0)));
            DisplayDefinition definition = DisplaySyncWireCodec.decode(sync.get(1)).definition();
            // The bounds run from x 5, y 64, z 3 to x 5, y 66, z 8, the face points west, and the
            // interaction distance is 64 blocks.
            assertEquals(List.of("minecraft:overworld", 5, 64, 3, 5, 66, 8, DisplayFacing.WEST, 64), List.of(
                    definition.worldKey(), definition.minX(), definition.minY(), definition.minZ(), definition.maxX(),
                    definition.maxY(), definition.maxZ(), definition.facing(), definition.interactionDistance()));
            assertEquals(List.of("Fabric-Mod erkannt (Mod console)"), server.command(bob, "display mod"));
            assertEquals("Inkompatibel: Protokoll " + (HandshakeMessage.PROTOCOL_VERSION + 1) + ", Minecraft 1.21.11 (Mod console)",
                    server.command(carl, "display mod").getFirst());
            assertEquals("Ungültiger Handshake", server.command(dora, "display mod").getFirst());
            // Neither the incompatible client nor the owner, who never sent a handshake, receives
            // any display packet.
            assertTrue(sent(carl, "velvotor:display").isEmpty() && sent(alex, "velvotor:display").isEmpty());

            // A change reaches compatible clients at once.
            server.command(alex, "display delete Kino");
            // After the only display is deleted, the last packet to the compatible client is a
            // clear.
            assertEquals(DisplaySyncMessage.clear(), DisplaySyncWireCodec.decode(sent(bob, "velvotor:display").getLast()));
        }
    }

    @Test
    void clientsWithoutACompatibleModGetTheLinkOnlyWhenItIsHttps() throws Exception {
        // The values are empty, plain http, https with no host, and not a URL at all; each must
        // turn the link off and log the same warning.
        for (String url : List.of("", "http://example.com/mod.jar", "https:///mod.jar", "not a url")) {
            // url.hashCode() gives each iteration its own data folder, and the URL is written in
            // quotes into the client-mod section of the config.
            try (TestServer server = TestServer.offline(root.resolve("u" + url.hashCode()),
                    "client-mod:\n  download-url: \"" + url + "\"\n")) {
                Player alex = server.join("Alex");
                // After sixty ticks without a handshake, a bad URL must leave the player with a
                // plain notice instead of a link.
                server.console.tick(60);
                assertEquals(List.of("Der Fabric-Mod-Link ist auf diesem Server noch nicht gültig konfiguriert."), alex.messages(), url);
                assertTrue(server.output.contains("[Velvotor] WARNING: client-mod.download-url must be a valid HTTPS URL; mod links are disabled"));
            }
        }
        // An upper-case scheme still counts as HTTPS, and the click event keeps the URL exactly as
        // it was written.
        try (TestServer server = TestServer.offline(root, "client-mod:\n  download-url: HTTPS://example.com/mod.jar\n")) {
            Player alex = server.join("Alex");
            // Before the ticks have passed and with no handshake, the status reads as pending.
            assertEquals("Handshake ausstehend", server.command(alex, "display mod").getFirst());
            server.console.tick(60);
            Component hint = alex.components().getLast();
            assertTrue(alex.messages().getLast().endsWith("[Fabric-Mod herunterladen]"));
            // The link is the first child of the last component sent to the player, and its click
            // event opens the configured URL.
            assertEquals(ClickEvent.openUrl("HTTPS://example.com/mod.jar"), hint.children().getFirst().clickEvent());
        }
    }

    @Test
    void controlModeFollowsTheClient() throws Exception {
        try (TestServer server = TestServer.offline(root, "")) {
            Player alex = server.join("Alex");

            // The control command stands in for the client reporting control mode; while it is
            // active a console move leaves x at 0, and after stop the same move reaches x 3.
            assertEquals(List.of("Browser-Bedienmodus aktiv: Bewegung gesperrt, Mausblick frei."),
                    server.run(alex, "control Alex active"));
            server.console.execute("move Alex 3 64 0");
            assertEquals(0, alex.getLocation().getX());
            assertEquals(List.of("Browser-Bedienmodus beendet."), server.run(alex, "control Alex stop"));
            server.console.execute("move Alex 3 64 0");
            assertEquals(3, alex.getLocation().getX());

            // A packet that the control-mode codec cannot decode is dropped, and a warning naming
            // the sender is logged.
            send(server, alex, "velvotor:control_mode", new byte[] {0, 3, 'B', 'A', 'D'});
            assertTrue(server.output.contains("[Velvotor] WARNING: Rejected control mode packet from Alex"));
        }
    }

    @Test
    void browserActionsFromControllersReachTheOtherViewers() throws Exception {
        try (TestServer server = TestServer.offline(root, "")) {
            Player alex = server.join("Alex");
            // Everything up to the last ': ' is removed, which leaves the connection code at the
            // end of the creation message.
            String code = server.createDisplay(alex, "Kino").getFirst().replaceAll(".*: ", "");
            // Right-clicking the west face connects the owner, who may control their own display
            // by default.
            server.run(alex, "right Alex 5 65 4 WEST");
            server.run(alex, "handshake Alex compatible");
            // The display id is read back from the sync packet that the handshake triggered.
            UUID id = DisplaySyncWireCodec.decode(sent(alex, "velvotor:display").getLast()).definition().displayId();
            Player bob = server.join("Bob");
            server.command(bob, "display join " + code);

            // On the default 1280x720 page, 1279, 719 is the bottom-right pixel and the largest
            // valid point; the later x of 1280 is one past the edge.
            BrowserAction click = new BrowserAction(id, BrowserActionType.CLICK, 1279, 719, "");
            send(server, alex, "velvotor:browser_action", BrowserActionWireCodec.encode(click));
            assertEquals(List.of(click), sent(bob, "velvotor:browser_action").stream().map(ClientProtocolTest::action).toList());
            // A valid action from the controller reaches the other viewer unchanged and is not
            // echoed back to the sender.
            assertTrue(sent(alex, "velvotor:browser_action").isEmpty());

            // Bob may not control; the others are out of the page, not http(s), or not a payload.
            send(server, bob, "velvotor:browser_action", BrowserActionWireCodec.encode(click));
            send(server, alex, "velvotor:browser_action", BrowserActionWireCodec.encode(
                    new BrowserAction(id, BrowserActionType.CLICK, 1280, 0, "")));
            send(server, alex, "velvotor:browser_action", BrowserActionWireCodec.encode(
                    new BrowserAction(id, BrowserActionType.NAVIGATE, 0, 0, "file:///etc/passwd")));
            send(server, alex, "velvotor:browser_action", new byte[] {1, 2, 3});
            // None of the four rejected packets is relayed, so the total stays at the single
            // payload relayed before.
            assertEquals(1, sent(alex, "velvotor:browser_action").size() + sent(bob, "velvotor:browser_action").size());
            // The supplier prints the whole server output if the assertion fails.
            assertTrue(server.output.containsAll(List.of(
                    "[Velvotor] WARNING: Rejected invalid browser action CLICK from Alex",
                    "[Velvotor] WARNING: Rejected invalid browser action NAVIGATE from Alex",
                    "[Velvotor] WARNING: Rejected malformed browser action from Alex")), server.output::toString);
        }
    }

    /**
     * Lets decoding run inside a stream map, which cannot throw the checked IOException, by
     * turning it into an AssertionError that fails the test.
     */
    private static BrowserAction action(byte[] payload) {
        try {
            return BrowserActionWireCodec.decode(payload);
        } catch (IOException exception) {
            throw new AssertionError(exception);
        }
    }

    @Test
    void codecsRejectBadPayloads() {
        UUID id = UUID.randomUUID();
        byte[] close = SessionCloseWireCodec.encode(id);
        // The session-close payload must be exactly its encoded length; one byte shorter or one
        // byte longer both fail.
        assertThrows(IOException.class, () -> SessionCloseWireCodec.decode(Arrays.copyOf(close, close.length - 1)));
        assertThrows(IOException.class, () -> SessionCloseWireCodec.decode(Arrays.copyOf(close, close.length + 1)));
        byte[] action = BrowserActionWireCodec.encode(new BrowserAction(id, BrowserActionType.KEY, 0, 0, "Enter"));
        action[18] ^= 0x20; // "KEY" becomes "kEY", an unknown type
        assertThrows(IOException.class, () -> BrowserActionWireCodec.decode(action));
        // An empty control-mode payload throws IllegalArgumentException instead of IOException.
        assertThrows(IllegalArgumentException.class, () -> ControlModeWireCodec.decode(new byte[0]));
        // A valid session-close payload does not decode as a session ticket.
        assertThrows(IOException.class, () -> SessionTicketWireCodec.decode(close));
        // A CLEAR sync message followed by an extra zero byte is rejected, so trailing data is not
        // ignored.
        assertThrows(IOException.class, () -> DisplaySyncWireCodec.decode(new byte[] {0, 5, 'C', 'L', 'E', 'A', 'R', 0}));
    }
}
