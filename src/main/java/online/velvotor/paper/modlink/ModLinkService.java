/*
 * Builds the client-mod settings from the plugin config and sends players a clickable link to
 * download the Fabric mod. fromConfig reads the config and passes the settings to the private
 * constructor. The constructor checks the URL once through DownloadUrlPolicy and logs a warning if
 * the policy rejects it. sendJoinHint forwards to send only when the join message is enabled. send
 * shows the link, or shows a red notice instead when the URL was rejected.
 */
package online.velvotor.paper.modlink;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public final class ModLinkService {
    private final JavaPlugin plugin;
    private final ClientModSettings settings;
    /**
     * Cached policy result, so send reads this flag on every call instead of checking the URL
     * again.
     */
    private final boolean validUrl;

    private ModLinkService(
        JavaPlugin plugin, ClientModSettings settings) {
        this.plugin = plugin;
        this.settings = settings;
        this.validUrl = DownloadUrlPolicy.isAllowed(settings.downloadUrl());
        if (!validUrl)
            plugin.getLogger().warning(
                "client-mod.download-url must be a valid HTTPS URL; mod links are disabled");
    }

    public static ModLinkService fromConfig(JavaPlugin plugin) {
        FileConfiguration config = plugin.getConfig();
        ClientModSettings settings = new ClientModSettings(
            config.getString("client-mod.download-url", ""),
            config.getBoolean("client-mod.join-message-enabled", true),
            Math.max(1, config.getInt(
                "client-mod.detection-timeout-seconds", 3)));
        return new ModLinkService(plugin, settings);
    }

    public ClientModSettings settings() { return settings; }

    public void sendJoinHint(Player player) {
        if (!settings.joinMessageEnabled()) return;
        send(player);
    }

    public boolean send(Player player) {
        if (!validUrl) {
            player.sendMessage(Component.text(
                "Der Fabric-Mod-Link ist auf diesem Server noch nicht gültig konfiguriert.",
                NamedTextColor.RED));
            // False tells the caller that no link was shown.
            return false;
        }
        Component link = Component.text("[Fabric-Mod herunterladen]",
                NamedTextColor.AQUA)
            .clickEvent(ClickEvent.openUrl(settings.downloadUrl()))
            .hoverEvent(HoverEvent.showText(Component.text(
                settings.downloadUrl(), NamedTextColor.GRAY)));
        player.sendMessage(Component.text(
            "Wenn du Displays anderer Spieler sehen möchtest, lade den benötigten Fabric-Mod hier herunter: ",
            NamedTextColor.YELLOW).append(link));
        return true;
    }
}
