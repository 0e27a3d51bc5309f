// Stand-in for Paper's org.bukkit.event.block.BlockPlaceEvent: only the members Brivarix calls.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

public class BlockPlaceEvent extends BlockEvent implements Cancellable {
    private final Player thePlayer;
    private boolean cancelled;

    public BlockPlaceEvent(Block placedBlock, Player thePlayer) {
        super(placedBlock);
        this.thePlayer = thePlayer;
    }

    public Player getPlayer() { return thePlayer; }

    public Block getBlockPlaced() { return getBlock(); }

    @Override
    public boolean isCancelled() { return cancelled; }

    @Override
    public void setCancelled(boolean cancel) { cancelled = cancel; }
}
