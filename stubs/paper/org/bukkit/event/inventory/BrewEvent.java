// Stand-in for Paper's org.bukkit.event.inventory.BrewEvent: only the members Brivarix calls.
package org.bukkit.event.inventory;

import java.util.List;
import org.bukkit.block.Block;
import org.bukkit.event.Cancellable;
import org.bukkit.event.block.BlockEvent;
import org.bukkit.inventory.ItemStack;

public class BrewEvent extends BlockEvent implements Cancellable {
    private final List<ItemStack> results;
    private boolean cancelled;

    public BrewEvent(Block brewer, List<ItemStack> results) {
        super(brewer);
        this.results = results;
    }

    public List<ItemStack> getResults() { return results; }

    @Override
    public boolean isCancelled() { return cancelled; }

    @Override
    public void setCancelled(boolean cancel) { cancelled = cancel; }
}
