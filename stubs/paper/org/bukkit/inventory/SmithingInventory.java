// Stand-in for Paper's org.bukkit.inventory.SmithingInventory: only the members Brivarix calls.
package org.bukkit.inventory;

public interface SmithingInventory extends Inventory {
    ItemStack getResult();
}
