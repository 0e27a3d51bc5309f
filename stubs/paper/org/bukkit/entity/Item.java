// Stand-in for Paper's org.bukkit.entity.Item: only the members Brivarix calls.
package org.bukkit.entity;

import org.bukkit.inventory.ItemStack;

public interface Item extends Entity {
    ItemStack getItemStack();
}
