// Stand-in for Paper's org.bukkit.inventory.Inventory: only the members Brivarix calls.
package org.bukkit.inventory;

public interface Inventory {
    ItemStack[] getContents();

    ItemStack[] getStorageContents();

    int firstEmpty();

    void setItem(int index, ItemStack item);
}
