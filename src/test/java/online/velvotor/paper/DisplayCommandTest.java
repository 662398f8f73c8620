/*
 * Runs the /display subcommands that need no browser runtime as player commands on a TestServer
 * and checks both the reply lines and the displays.yml saved in the data folder. Each test starts
 * a fresh server with one joined owner and closes it afterwards. createDisplay builds a wall
 * display of 6x3 blocks, and connect attaches a player to it by clicking its face. Stored state is
 * read back from disk by the YAML helpers, and connection codes are taken from replies with the
 * CODE pattern.
 */
package online.velvotor.paper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The /display jobs that need no browser runtime, dispatched as a player's command on the stand-in.
 */
class DisplayCommandTest {
    /**
     * Matches three digits, a hyphen and three digits, for example 123-456.
     */
    private static final Pattern CODE = Pattern.compile("(\\d{3}-\\d{3})");

    @TempDir
    Path root;
    /**
     * Assigned anew before each test; the locked-display test closes and replaces it mid-test.
     */
    TestServer server;
    Player alex;

    @BeforeEach
    void start() throws Exception {
        server = TestServer.offline(root, "");
        alex = server.join("Alex");
    }

    @AfterEach
    void stop() {
        server.close();
    }

    private static String code(List<String> messages) {
        // The replies are joined with newlines so that a code on any line is found; if none
        // matches, the assertion fails and shows the replies.
        Matcher matcher = CODE.matcher(String.join("\n", messages));
        assertTrue(matcher.find(), messages::toString);
        return matcher.group(1);
    }

    private ConfigurationSection storedDisplays() {
        // Reads displays.yml again on each call, so assertions see what the plug-in has saved.
        ConfigurationSection displays = YamlConfiguration.loadConfiguration(
                server.dataFolder().resolve("displays.yml").toFile()).getConfigurationSection("displays");
        // When there is no displays section, an empty configuration is returned instead of null,
        // so callers can still ask for its keys.
        return displays == null ? new YamlConfiguration() : displays;
    }

    private ConfigurationSection storedDisplay() {
        ConfigurationSection displays = storedDisplays();
        // Takes the first stored display key, so at least one display must exist; otherwise next()
        // throws NoSuchElementException.
        return displays.getConfigurationSection(displays.getKeys(false).iterator().next());
    }

    /**
     * Right-clicking the display's west face connects the player to it.
     */
    private void connect(Player player) {
        // The point 5 65 4 lies inside the wall that createDisplay makes, which spans x 5, y 64 to
        // 66 and z 3 to 8.
        server.run(player, "right " + player.getName() + " 5 65 4 WEST");
    }

    @Test
    void createTurnsTheSelectionIntoAStoredDisplayAndTakesTheWand() {
        List<String> created = server.createDisplay(alex, "Kino");

        assertTrue(created.getFirst().startsWith("Display 'Kino' erstellt (6x3 Blöcke). Verbindungscode: "), created::toString);
        // Creating the display uses up the wand, so slot 0 becomes empty.
        assertNull(alex.getInventory().getItem(0));
        ConfigurationSection stored = storedDisplay();
        assertEquals("Kino", stored.getString("name"));
        assertEquals(code(created), stored.getString("connection-code"));
        // The corners span six blocks in z and three in y, which the reply reports as 6x3.
        assertEquals(List.of(5, 64, 3, 5, 66, 8), List.of(stored.getInt("corner-a.x"), stored.getInt("corner-a.y"),
                stored.getInt("corner-a.z"), stored.getInt("corner-b.x"), stored.getInt("corner-b.y"),
                stored.getInt("corner-b.z")));
        assertEquals("WEST", stored.getString("facing"));
        // A second create without a new selection is refused and asks for two corners to be chosen
        // first.
        assertEquals(List.of("Wähle zuerst mit /display wand zwei Ecken einer Wand aus."),
                server.command(alex, "display create Zweites"));
    }

    @Test
    void listAndInfoDescribeTheDisplay() {
        String code = code(server.createDisplay(alex, "Kino"));

        assertEquals(List.of("Deine Displays (1):", "- Kino · Code " + code + " · world · 6x3 Blöcke"),
                server.command(alex, "display list"));
        // Without a name, info refers to the display the player is connected to, so it fails until
        // connect has run.
        assertEquals(List.of("Du bist mit keinem Display verbunden. Klicke ein Display an oder nutze /display join <Code>."),
                server.command(alex, "display info"));
        connect(alex);
        // A new display shows its defaults: 1280x720 at 30 FPS, a reach of 64 blocks, a 3 s
        // buffer, control by the owner only, and 900 s of retention.
        assertEquals(List.of(
                "Display 'Kino'",
                "Besitzer: Alex · Code: " + code,
                "Größe: 6x3 Blöcke in world",
                "Auflösung: 1280x720 · 30 FPS · Reichweite 64 Blöcke · Buffer 3 s",
                "Werbeblocker: an · Popups: an",
                "Steuern dürfen: nur der Besitzer",
                "Sitzung bleibt nach dem Verlassen des Besitzers 900 s",
                "Keine Webseite geöffnet"), server.command(alex, "display info"));
    }

    @Test
    void joinByCodeConnectsOnceAndRotatesTheCode() {
        String code = code(server.createDisplay(alex, "Kino"));
        Player bob = server.join("Bob");

        // A successful join replaces the stored code, so a third player using the old code gets a
        // not-found reply.
        assertEquals(List.of("Mit Display 'Kino' von Alex verbunden."), server.command(bob, "display join " + code));
        assertFalse(storedDisplay().getString("connection-code").equals(code));
        Player carl = server.join("Carl");
        assertEquals(List.of("Verbindungscode nicht gefunden."), server.command(carl, "display join " + code));
    }

    @Test
    void onlyTheOwnerChangesSettingsAndOnlyControllersOpenPages() {
        String code = code(server.createDisplay(alex, "Kino"));
        connect(alex);
        Player bob = server.join("Bob");
        server.command(bob, "display join " + code);

        assertEquals(List.of("Einstellung resolution für 'Kino' gespeichert."),
                server.command(alex, "display settings resolution FullHD"));
        // The FullHD preset is saved as a width of 1920.
        assertEquals(1920, storedDisplay().getInt("settings.width"));
        // Only 15, 30 or 60 FPS are accepted, and a value that is not a number is named in the
        // reply.
        assertEquals(List.of("Erlaubte Bildraten sind 15, 30 oder 60 FPS."), server.command(alex, "display settings fps 45"));
        assertEquals(List.of("'abc' ist keine gültige Zahl."), server.command(alex, "display settings buffer abc"));
        // A viewer who is not the owner can neither change settings nor open a page.
        assertEquals(List.of("Nur der Besitzer darf 'Kino' ändern."), server.command(bob, "display settings fps 60"));
        assertEquals(List.of("Du darfst 'Kino' nicht steuern."), server.command(bob, "display open"));

        assertEquals(List.of("Bob darf 'Kino' jetzt steuern."), server.command(alex, "display trust Bob"));
        // Trusting a player saves their UUID in the controllers list.
        assertEquals(List.of(bob.getUniqueId().toString()), storedDisplay().getStringList("controllers"));
        // Past the control check, the default page is refused only by the allowlist's https rule.
        assertEquals(List.of("Diese Webseite ist nicht erlaubt: nur https-Adressen, die nicht gesperrt sind."),
                server.command(bob, "display open http://example.com"));
        assertEquals(List.of("Bob darf 'Kino' nicht mehr steuern."), server.command(alex, "display untrust Bob"));
        // After untrust the viewer is refused control again.
        assertEquals(List.of("Du darfst 'Kino' nicht steuern."), server.command(bob, "display open"));
        // Trusting needs the named player to be online.
        assertEquals(List.of("Spieler 'Dora' ist nicht online."), server.command(alex, "display trust Dora"));
    }

    @Test
    void retentionSaysTheStoredValue() {
        server.createDisplay(alex, "Kino");
        connect(alex);

        // The reply states the value that was saved, and this test reads it back from
        // session.retention-seconds.
        assertEquals(List.of("Die Sitzung von 'Kino' bleibt nach dem Verlassen 30 s erhalten."),
                server.command(alex, "display retention 30"));
        assertEquals(30, storedDisplay().getLong("session.retention-seconds"));
        // A value above the limit is clamped to 900 s instead of being refused.
        assertEquals(List.of("Die Sitzung von 'Kino' bleibt nach dem Verlassen 900 s erhalten."),
                server.command(alex, "display retention 999999"));
    }

    @Test
    void deleteRemovesOnlyOwnDisplaysUnlessAdmin() {
        server.createDisplay(alex, "Kino");
        Player bob = server.join("Bob");

        // To a player who is neither owner nor op, another player's display is not found; the
        // owner's delete matches the name regardless of case.
        assertEquals(List.of("Display nicht gefunden."), server.command(bob, "display delete Kino"));
        assertEquals(List.of("Display 'Kino' gelöscht."), server.command(alex, "display delete kino"));
        assertTrue(storedDisplays().getKeys(false).isEmpty());

        server.createDisplay(alex, "Zwei");
        server.console.execute("op Bob");
        // An op can delete a display that someone else owns.
        assertEquals(List.of("Display 'Zwei' gelöscht."), server.command(bob, "display delete Zwei"));
    }

    @Test
    void aLockedDisplayIsHiddenFromOthers() throws Exception {
        // The server is closed before the file is written, so the reopened server loads the
        // hand-written display.
        server.close();
        // The owner id is the first player's UUID, so the player who joins again must have the
        // same id to count as owner.
        Files.writeString(server.dataFolder().resolve("displays.yml"), """
                displays:
                  2f1c9a52-7d4e-4c36-9d0b-0a7c1b2c3d4e:
                    owner-id: %s
                    owner-name: Alex
                    name: Geheim
                    world: world
                    corner-a: {x: 5, y: 64, z: 3}
                    corner-b: {x: 5, y: 65, z: 4}
                    facing: WEST
                    connection-code: 123-456
                    locked: true
                """.formatted(alex.getUniqueId()));
        server = TestServer.offline(root, "");
        alex = server.join("Alex");
        Player bob = server.join("Bob");

        assertEquals(List.of("Display nicht gefunden."), server.command(bob, "display info Geheim"));
        // A locked display stays hidden from other players in info, and joining it by code is
        // refused; the owner and ops can still see it.
        assertEquals(List.of("Dieses Display ist gesperrt."), server.command(bob, "display join 123-456"));
        assertEquals("Display 'Geheim'", server.command(alex, "display info Geheim").getFirst());
        server.console.execute("op Bob");
        assertEquals("Display 'Geheim'", server.command(bob, "display info Geheim").getFirst());
    }

    @Test
    void controlNeedsAnOpenSession() {
        server.createDisplay(alex, "Kino");
        connect(alex);

        // Control needs an open page, and only /display open creates one.
        assertEquals(List.of("Auf 'Kino' ist keine Webseite geöffnet. Nutze /display open."),
                server.command(alex, "display control"));
    }

    @Test
    void blocklistReloadCountsRulesOrNamesTheFile() throws Exception {
        Player bob = server.join("Bob");
        // Reloading needs velvotor.admin, which a plain player lacks.
        assertEquals(List.of("Dafür fehlt dir die Berechtigung velvotor.admin."), server.command(bob, "display blocklist reload"));
        Path file = server.dataFolder().resolve("blocked-websites.json");
        // Of the three entries one is blank, so the reload counts two rules.
        Files.writeString(file, "{\"blocked-websites\": [\"*.example.com\", \" \", \"bad.test\"]}");

        server.console.execute("cmd console display blocklist reload");
        assertEquals("[console] Sperrliste neu geladen: 2 Regeln.", server.output.getLast());
        server.createDisplay(alex, "Kino");
        connect(alex);
        // The rule *.example.com blocks the www subdomain even over https.
        assertEquals(List.of("Diese Webseite ist nicht erlaubt: nur https-Adressen, die nicht gesperrt sind."),
                server.command(alex, "display open https://www.example.com/page"));

        Files.writeString(file, "{\"blocked-websites\": \"x\"}");
        server.console.execute("cmd console display blocklist reload");
        // When the list is not an array, the reload fails and the reply names the file path and
        // the reason.
        assertEquals("[console] Sperrliste " + file + " konnte nicht gelesen werden: 'blocked-websites' must be an array",
                server.output.getLast());
    }

    @Test
    void helpAndTabCompletionShowAdminPartsOnlyToAdmins() {
        server.createDisplay(alex, "Kino");
        Player bob = server.join("Bob");

        // The help list for a non-admin leaves out the runtime subcommand, while an op sees it.
        assertFalse(server.command(bob, "display").stream().anyMatch(line -> line.contains("runtime")));
        server.console.execute("op Alex");
        assertTrue(server.command(alex, "display help").contains("/display runtime [start] – Browser-Laufzeit prüfen oder starten"));
        // Tab completion also hides runtime from non-admins and offers the allowed FPS values,
        // online player names and the owner's display names.
        assertEquals(List.of("settings"), server.console.server().tabComplete(bob, "display se"));
        assertEquals(List.of("runtime"), server.console.server().tabComplete(alex, "display ru"));
        assertEquals(List.of(), server.console.server().tabComplete(bob, "display ru"));
        assertEquals(List.of("15", "30", "60"), server.console.server().tabComplete(bob, "display settings fps "));
        assertEquals(List.of("Bob"), server.console.server().tabComplete(alex, "display trust B"));
        assertEquals(List.of("Kino"), server.console.server().tabComplete(alex, "display delete "));
        assertEquals(List.of("Unbekannter Unterbefehl 'fly'. Nutze /display help."), server.command(bob, "display fly"));
        server.console.execute("cmd console display wand");
        // The wand can only be given to players, so the console is refused.
        assertEquals("[console] /display wand können nur Spieler nutzen.", server.output.getLast());
    }
}
