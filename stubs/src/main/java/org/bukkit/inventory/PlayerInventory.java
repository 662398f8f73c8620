// Stand-in for the Paper API: only the members Velvotor calls.
package org.bukkit.inventory;

import java.util.Arrays;
import java.util.HashMap;

import org.bukkit.Material;

public final class PlayerInventory {
    private final ItemStack[] slots = new ItemStack[36];
    private int heldSlot;

    public int getSize() { return slots.length; }
    public ItemStack getItem(int slot) { return slots[slot]; }
    public void setItem(int slot, ItemStack item) { slots[slot] = item == null || item.getType() == Material.AIR ? null : item; }
    public ItemStack getItemInMainHand() { return slots[heldSlot] == null ? new ItemStack(Material.AIR, 0) : slots[heldSlot]; }
    public int getHeldItemSlot() { return heldSlot; }

    public void setHeldItemSlot(int slot) {
        if (slot < 0 || slot > 8) throw new IllegalArgumentException("Slot is not between 0 and 8 inclusive");
        heldSlot = slot;
    }

    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> leftovers = new HashMap<>();
        for (int index = 0; index < items.length; index++) {
            // Each item fills the first empty slot whole; Bukkit would first merge it into
            // matching partial stacks.
            int slot = Arrays.asList(slots).indexOf(null);
            if (slot < 0) leftovers.put(index, items[index]);
            else slots[slot] = items[index];
        }
        return leftovers;
    }
}
