// Stand-in for Paper's org.bukkit.inventory.EquipmentSlot: only the members Brivarix calls.
package org.bukkit.inventory;

public enum EquipmentSlot {
    HAND, OFF_HAND, FEET, LEGS, CHEST, HEAD, BODY
}
