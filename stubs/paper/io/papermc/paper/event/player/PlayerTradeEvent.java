// Stand-in for Paper's io.papermc.paper.event.player.PlayerTradeEvent: only the members Brivarix calls.
package io.papermc.paper.event.player;

import org.bukkit.entity.AbstractVillager;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.player.PlayerEvent;
import org.bukkit.inventory.MerchantRecipe;

/**
 * Extends PlayerEvent directly in this stub, unlike Paper, where it extends PlayerPurchaseEvent.
 */
public class PlayerTradeEvent extends PlayerEvent implements Cancellable {
    private final AbstractVillager villager;
    private final MerchantRecipe trade;
    private boolean cancelled;

    public PlayerTradeEvent(Player player, AbstractVillager villager, MerchantRecipe trade) {
        super(player);
        this.villager = villager;
        this.trade = trade;
    }

    public AbstractVillager getVillager() { return villager; }

    public MerchantRecipe getTrade() { return trade; }

    @Override
    public boolean isCancelled() { return cancelled; }

    @Override
    public void setCancelled(boolean cancel) { cancelled = cancel; }
}
