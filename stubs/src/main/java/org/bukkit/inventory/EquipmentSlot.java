// Stand-in for the Paper API: only the members Velvotor calls.
package org.bukkit.inventory;

public enum EquipmentSlot { HAND, OFF_HAND }
