/*
 * Routes player events to DisplayService. A main-hand right click on a display's front face
 * cancels the event and connects the player, subject to a per-player cooldown. Quitting drops the
 * player's connection and cooldown entry. Breaking any block inside a display's area is cancelled.
 */
package online.velvotor.paper.display;

import org.bukkit.block.Block;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.EquipmentSlot;

public final class DisplayInteractionListener implements Listener
{
    private final DisplayService displayService;
    /**
     * Built with 750, and always given millisecond timestamps from System.currentTimeMillis in
     * onDisplayClick.
     */
    private final InteractionDebouncer debouncer = new InteractionDebouncer(750L);

    public DisplayInteractionListener(final DisplayService displayService)
    {
        this.displayService = displayService;
    }

    @EventHandler
    public void onDisplayClick(final PlayerInteractEvent event)
    {
        // The interact event can fire once for each hand, so only the main-hand right click on a
        // block is handled and all other clicks fall through untouched.
        if(event.getHand() != EquipmentSlot.HAND || event.getAction() != Action.RIGHT_CLICK_BLOCK || event.getClickedBlock() == null) return;
        final Block block = event.getClickedBlock();
        displayService.findAt(
                block.getWorld().getName(),
                new BlockPoint(block.getX(), block.getY(), block.getZ()),
                event.getBlockFace()
        ).ifPresent(display -> {
            // Cancelling comes before the cooldown check, so even a throttled click on a display
            // never triggers the block's normal interaction.
            event.setCancelled(true);
            if(!debouncer.acquire(event.getPlayer().getUniqueId(), System.currentTimeMillis())) return;
            displayService.connect(event.getPlayer(), display, false);
        });
    }

    @EventHandler
    public void onQuit(final PlayerQuitEvent event)
    {
        displayService.disconnect(event.getPlayer().getUniqueId());
        debouncer.clear(event.getPlayer().getUniqueId());
    }

    @EventHandler
    public void onDisplayBlockBreak(final BlockBreakEvent event)
    {
        final Block block = event.getBlock();
        final BlockPoint point = new BlockPoint(block.getX(), block.getY(), block.getZ());
        // Unlike findAt, this ignores facing, so a block is protected whenever it lies inside any
        // display's geometry in the same world.
        final boolean displayBlock = displayService.all().stream()
                .anyMatch(display -> display.worldName().equals(block.getWorld().getName())
                        && display.geometry().contains(point));
        if(displayBlock) event.setCancelled(true);
    }
}
