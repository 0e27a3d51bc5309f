// Stand-in for Paper's org.bukkit.event.inventory.SmithItemEvent: only the members Brivarix calls.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.inventory.SmithingInventory;

/**
 * Bukkit's SmithItemEvent extends InventoryClickEvent; this one extends Event, so click-event
 * handlers never receive it.
 */
public class SmithItemEvent extends Event implements Cancellable {
    private final HumanEntity whoClicked;
    private final SmithingInventory inventory;
    private boolean cancelled;

    public SmithItemEvent(HumanEntity whoClicked, SmithingInventory inventory) {
        this.whoClicked = whoClicked;
        this.inventory = inventory;
    }

    public HumanEntity getWhoClicked() { return whoClicked; }

    public SmithingInventory getInventory() { return inventory; }

    @Override
    public boolean isCancelled() { return cancelled; }

    @Override
    public void setCancelled(boolean cancel) { cancelled = cancel; }
}
