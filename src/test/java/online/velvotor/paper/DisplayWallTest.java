/*
 * Drives the plug-in through TestServer's console lines. Left and right clicks with the wand pick
 * two corners, and display create either refuses the pair or reports the wall's width and height
 * in blocks. The second test builds the display Kino on x = 5, probes blocks inside and just
 * outside it with break events, and checks which clicked face connects.
 */
package online.velvotor.paper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A wand selection becomes a display only as a flat vertical wall, and its blocks are protected.
 */
class DisplayWallTest {
    private static final String NOT_FLAT =
            "Ein Display muss eine flache, senkrechte Wand sein: beide Ecken brauchen dieselbe X- oder Z-Koordinate.";

    @Test
    void cornersMustShareXOrZ(@TempDir Path root) throws Exception {
        try (TestServer server = TestServer.offline(root, "")) {
            Player alex = server.join("Alex");
            server.command(alex, "display wand");
            server.run(alex, "left Alex 5 64 3");

            // The points differ in both x and z, so the plane check rejects them as soon as corner
            // 2 is set.
            assertEquals(List.of("Ecke 2: BlockPoint[x=6, y=66, z=8]", NOT_FLAT), server.run(alex, "right Alex 6 66 8"));
            assertEquals(List.of(NOT_FLAT), server.command(alex, "display create"));
            // The refused create leaves Alex with no particles.
            assertTrue(alex.particles().isEmpty());

            // Shared z: the wall runs along x.
            server.run(alex, "left Alex 2 64 10");
            server.run(alex, "right Alex 7 66 10");
            // Width 6 counts x 2..7 inclusive, and height 3 counts y 64..66.
            assertTrue(server.command(alex, "display create").getFirst().startsWith("Display 'Display-1' erstellt (6x3 Blöcke)"));
            // Shared x and z: a single column counts as plane X.
            server.command(alex, "display wand");
            server.run(alex, "left Alex 5 64 3");
            server.run(alex, "right Alex 5 70 3");
            // Height 7 is y 64..70, and the single x and z give width 1.
            assertTrue(server.command(alex, "display create").getFirst().startsWith("Display 'Display-2' erstellt (1x7 Blöcke)"));
            server.command(alex, "display wand");
            server.run(alex, "left Alex 0 64 20");
            server.run(alex, "right Alex 32 64 20");
            // x 0..32 is 33 blocks wide, one past the limit.
            assertEquals(List.of("Das Display darf maximal 32x18 Blöcke groß sein."), server.command(alex, "display create"));
        }
    }

    @Test
    void everyBlockInsideTheWallAndNoneOutsideIsProtected(@TempDir Path root) throws Exception {
        try (TestServer server = TestServer.offline(root, "")) {
            Player alex = server.join("Alex");
            server.createDisplay(alex, "Kino");

            for (String inside : List.of("5 64 3", "5 66 8", "5 65 5")) {
                server.console.execute("break Alex " + inside);
                // Passing the point as the message makes a failure name the coordinates tried.
                assertEquals("[console] break: cancelled", server.output.getLast(), inside);
            }
            // Each point sits one step past an edge: y 63, y 67, z 9, or off the plane at x 4 and
            // x 6.
            for (String outside : List.of("5 63 3", "5 67 8", "5 64 9", "4 64 3", "6 66 8")) {
                server.console.execute("break Alex " + outside);
                assertEquals("[console] break: broken", server.output.getLast(), outside);
            }
            // Only the face the display shows connects.
            assertEquals(List.of(), server.run(alex, "right Alex 5 66 8 EAST"));
            assertEquals(List.of("Mit Display 'Kino' von Alex verbunden."), server.run(alex, "right Alex 5 66 8 WEST"));
        }
    }
}
