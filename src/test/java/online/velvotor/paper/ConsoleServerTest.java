/*
 * Boots the plug-in on a TestServer from its plugin.yml and checks that it reports itself as
 * enabled. It then runs /display wand for a player through the console's cmd command and checks
 * the item placed in the first slot, its plain display name, and the chat line echoed to the
 * server output.
 */
package online.velvotor.paper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConsoleServerTest {
    @Test
    void enablesThePluginFromPluginYmlAndHandsOutTheWand(@TempDir Path root) throws Exception {
        try (TestServer server = TestServer.offline(root, "")) {
            assertTrue(server.console.plugin().isEnabled());
            // The output collects both console log lines and chat sent to players, so both the
            // enable message and the wand hint can be checked there.
            assertTrue(server.output.contains("[console] Velvotor 0.5.0-alpha.1 enabled"), server.output::toString);
            Player alex = server.join("Alex");

            server.console.execute("cmd Alex /display wand");

            // The wand must land in slot 0 of the freshly joined player's inventory.
            ItemStack wand = alex.getInventory().getItem(0);
            assertEquals(Material.WOODEN_AXE, wand.getType());
            assertEquals("Velvotor Display-Auswahl",
                    PlainTextComponentSerializer.plainText().serialize(wand.getItemMeta().displayName()));
            assertTrue(server.output.contains("[chat -> Alex] Auswahlwerkzeug erhalten: Linksklick setzt Ecke 1, "
                    + "Rechtsklick Ecke 2, dann /display create."), server.output::toString);
        }
    }
}
