// Stand-in for Paper's org.bukkit.event.entity.EntityBreedEvent: only the members Brivarix calls.
package org.bukkit.event.entity;

import org.bukkit.entity.LivingEntity;
import org.bukkit.event.Cancellable;

public class EntityBreedEvent extends EntityEvent implements Cancellable {
    private final LivingEntity mother;
    private final LivingEntity father;
    private final LivingEntity breeder;
    private boolean cancelled;

    public EntityBreedEvent(LivingEntity child, LivingEntity mother, LivingEntity father, LivingEntity breeder) {
        super(child);
        this.mother = mother;
        this.father = father;
        this.breeder = breeder;
    }

    public LivingEntity getMother() { return mother; }

    public LivingEntity getFather() { return father; }

    public LivingEntity getBreeder() { return breeder; }

    @Override
    public LivingEntity getEntity() { return (LivingEntity) entity; }

    @Override
    public boolean isCancelled() { return cancelled; }

    @Override
    public void setCancelled(boolean cancel) { cancelled = cancel; }
}
