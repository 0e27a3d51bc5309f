// Stand-in for Paper's org.bukkit.event.player.PlayerShearEntityEvent: only the members Brivarix calls.
package org.bukkit.event.player;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

public class PlayerShearEntityEvent extends PlayerEvent implements Cancellable {
    private final Entity what;
    private boolean cancelled;

    public PlayerShearEntityEvent(Player player, Entity what) {
        super(player);
        this.what = what;
    }

    public Entity getEntity() { return what; }

    @Override
    public boolean isCancelled() { return cancelled; }

    @Override
    public void setCancelled(boolean cancel) { cancelled = cancel; }
}
