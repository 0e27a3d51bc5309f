// Stand-in for Paper's org.bukkit.event.entity.EntityPotionEffectEvent: only the members Brivarix calls.
package org.bukkit.event.entity;

import org.bukkit.entity.LivingEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.potion.PotionEffect;

public class EntityPotionEffectEvent extends EntityEvent implements Cancellable {
    private final PotionEffect oldEffect;
    private final PotionEffect newEffect;
    private final Action action;
    private boolean cancelled;

    public EntityPotionEffectEvent(LivingEntity livingEntity, PotionEffect oldEffect, PotionEffect newEffect, Action action) {
        super(livingEntity);
        this.oldEffect = oldEffect;
        this.newEffect = newEffect;
        this.action = action;
    }

    public PotionEffect getOldEffect() { return oldEffect; }

    public PotionEffect getNewEffect() { return newEffect; }

    public Action getAction() { return action; }

    @Override
    public LivingEntity getEntity() { return (LivingEntity) entity; }

    @Override
    public boolean isCancelled() { return cancelled; }

    @Override
    public void setCancelled(boolean cancel) { cancelled = cancel; }

    public enum Action {
        ADDED, CHANGED, CLEARED, REMOVED
    }
}
