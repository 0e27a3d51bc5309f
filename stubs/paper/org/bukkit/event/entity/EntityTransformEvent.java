// Stand-in for Paper's org.bukkit.event.entity.EntityTransformEvent: only the members Brivarix calls.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;

public class EntityTransformEvent extends EntityEvent implements Cancellable {
    private final Entity converted;
    private boolean cancelled;

    public EntityTransformEvent(Entity original, Entity converted) {
        super(original);
        this.converted = converted;
    }

    public Entity getTransformedEntity() { return converted; }

    @Override
    public boolean isCancelled() { return cancelled; }

    @Override
    public void setCancelled(boolean cancel) { cancelled = cancel; }
}
