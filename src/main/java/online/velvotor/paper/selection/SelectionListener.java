/*
 * Handles the selection wand, a wooden axe tagged in its persistent data. Left and right block
 * clicks with the wand become corner 1 and corner 2 through SelectionService. Once both corners
 * exist, an END_ROD particle outline of the resulting display rectangle is drawn for the clicking
 * player only. When DisplayGeometry.between rejects the corners, its error message is shown to the
 * player instead of the outline.
 */
package online.velvotor.paper.selection;

import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import online.velvotor.paper.display.BlockPoint;
import online.velvotor.paper.display.DisplayGeometry;
import online.velvotor.paper.display.DisplayValidationException;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;

public final class SelectionListener implements Listener {
    private final SelectionService selectionService;
    private final int particlesPerBlock;
    private final NamespacedKey wandKey;

    public SelectionListener(JavaPlugin plugin,
        SelectionService selectionService, int particlesPerBlock) {
        this.selectionService = selectionService;
        // Clamped to 1 to 8 samples per block edge, so 0 becomes 1 and 20 becomes 8, which bounds
        // the particles that each preview sends.
        this.particlesPerBlock = Math.max(1, Math.min(8, particlesPerBlock));
        // The wand is recognised only by this key in the item's data container, not by its
        // material or display name.
        this.wandKey = new NamespacedKey(plugin, "display-wand");
    }

    public ItemStack createWand() {
        ItemStack item = new ItemStack(Material.WOODEN_AXE);
        ItemMeta meta = item.getItemMeta();
        meta.displayName(Component.text("Velvotor Display-Auswahl",
            NamedTextColor.AQUA));
        meta.lore(List.of(
            Component.text("Linksklick: Ecke 1", NamedTextColor.GRAY),
            Component.text("Rechtsklick: Ecke 2", NamedTextColor.GRAY)));
        meta.getPersistentDataContainer().set(wandKey, PersistentDataType.BYTE,
            (byte) 1);
        item.setItemMeta(meta);
        return item;
    }

    /**
     * Scans slots in index order and takes one wand from the first slot that holds one, clearing
     * the slot when it held the last item. Does nothing if no wand is found.
     */
    public void removeOneWand(Player player) {
        for (int slot = 0; slot < player.getInventory().getSize(); slot += 1) {
            ItemStack item = player.getInventory().getItem(slot);
            if (!isWand(item)) continue;
            if (item.getAmount() <= 1) player.getInventory().setItem(slot, null);
            else item.setAmount(item.getAmount() - 1);
            return;
        }
    }

    @EventHandler
    public void onInteract(PlayerInteractEvent event) {
        // The interact event can fire once per hand; keeping only the main hand stops one click
        // from being handled twice. The clicked-block check drops clicks in the air.
        if (event.getHand() != EquipmentSlot.HAND
            || event.getClickedBlock() == null
            || !isWand(event.getItem())) return;
        if (event.getAction() != Action.LEFT_CLICK_BLOCK
            && event.getAction() != Action.RIGHT_CLICK_BLOCK) return;
        // Cancelled so that the click does not also act on the block as a normal wooden axe click.
        event.setCancelled(true);
        Player player = event.getPlayer();
        Block block = event.getClickedBlock();
        BlockPoint point = new BlockPoint(
            block.getX(), block.getY(), block.getZ());
        Selection selection;
        if (event.getAction() == Action.LEFT_CLICK_BLOCK) {
            selection = selectionService.setFirst(
                player.getUniqueId(), block.getWorld().getName(), point);
            player.sendMessage(Component.text(
                "Ecke 1: " + point, NamedTextColor.GREEN));
        } else {
            selection = selectionService.setSecond(
                player.getUniqueId(), block.getWorld().getName(), point);
            player.sendMessage(Component.text(
                "Ecke 2: " + point, NamedTextColor.GREEN));
        }
        // The returned selection already applies the world rule, so a corner from another world
        // leaves the selection incomplete and no preview is drawn.
        showPreview(player, selection);
    }

    private boolean isWand(ItemStack item) {
        // Only the presence of the key with a byte type matters; the stored value is never read.
        return item != null && item.hasItemMeta()
            && item.getItemMeta().getPersistentDataContainer()
                .has(wandKey, PersistentDataType.BYTE);
    }

    private void showPreview(Player player, Selection selection) {
        // Nothing is drawn until both corners are set.
        if (!selection.isComplete()) return;
        try {
            DisplayGeometry geometry = DisplayGeometry.between(
                selection.first(), selection.second());
            // For the X plane, the outline sits at the centre of the min.x block and runs along z.
            // Otherwise it sits at the centre of the min.z block and runs along x.
            if (geometry.plane() == DisplayGeometry.Plane.X) {
                for (int z = geometry.min().z(); z <= geometry.max().z();
                    z += 1) {
                    for (int sample = 0; sample < particlesPerBlock; sample += 1) {
                        // Samples sit at evenly spaced centres within each block; with 4 per block
                        // the offsets are 0.125, 0.375, 0.625 and 0.875.
                        double offset = (sample + .5D) / particlesPerBlock;
                        // The bottom edge is at min.y and the top edge at max.y + 1, which is the
                        // top face of the highest block.
                        particle(player, geometry.min().x() + .5D,
                            geometry.min().y(), z + offset);
                        particle(player, geometry.min().x() + .5D,
                            geometry.max().y() + 1D, z + offset);
                    }
                }
                // The side edges at min.z and max.z + 1 cover the outer faces, so a selection from
                // z 10 to 12 is framed at 10 and 13.
                verticalEdges(player, geometry, geometry.min().z(),
                    geometry.max().z() + 1D);
            } else {
                for (int x = geometry.min().x(); x <= geometry.max().x();
                    x += 1) {
                    for (int sample = 0; sample < particlesPerBlock; sample += 1) {
                        double offset = (sample + .5D) / particlesPerBlock;
                        particle(player, x + offset, geometry.min().y(),
                            geometry.min().z() + .5D);
                        particle(player, x + offset, geometry.max().y() + 1D,
                            geometry.min().z() + .5D);
                    }
                }
                verticalEdges(player, geometry, geometry.min().x(),
                    geometry.max().x() + 1D);
            }
        } catch (DisplayValidationException exception) {
            player.sendMessage(Component.text(exception.getMessage(),
                NamedTextColor.RED));
        }
    }

    private void verticalEdges(Player player, DisplayGeometry geometry,
        double first, double second) {
        // Draws the two side edges from min.y up to the top of max.y, using the same per-block
        // sampling as the horizontal edges. first and second are the outer coordinates along the
        // run axis.
        for (int y = geometry.min().y(); y <= geometry.max().y(); y += 1) {
            for (int sample = 0; sample < particlesPerBlock; sample += 1) {
                double offset = (sample + .5D) / particlesPerBlock;
                if (geometry.plane() == DisplayGeometry.Plane.X) {
                    particle(player, geometry.min().x() + .5D, y + offset,
                        first);
                    particle(player, geometry.min().x() + .5D, y + offset,
                        second);
                } else {
                    particle(player, first, y + offset,
                        geometry.min().z() + .5D);
                    particle(player, second, y + offset,
                        geometry.min().z() + .5D);
                }
            }
        }
    }

    private void particle(Player player, double x, double y, double z) {
        // Shown to this player only: one particle with zero spread and zero extra speed, so it
        // stays at the exact point.
        player.spawnParticle(Particle.END_ROD,
            new Location(player.getWorld(), x, y, z), 1,
            0D, 0D, 0D, 0D);
    }
}
