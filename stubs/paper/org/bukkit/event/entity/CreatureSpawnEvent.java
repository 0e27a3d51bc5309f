// Stand-in for Paper's org.bukkit.event.entity.CreatureSpawnEvent: only the members Brivarix calls.
package org.bukkit.event.entity;

import org.bukkit.Location;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.Cancellable;

public class CreatureSpawnEvent extends EntityEvent implements Cancellable {
    private final SpawnReason spawnReason;
    private boolean cancelled;

    public CreatureSpawnEvent(LivingEntity spawnee, SpawnReason spawnReason) {
        super(spawnee);
        this.spawnReason = spawnReason;
    }

    public SpawnReason getSpawnReason() { return spawnReason; }

    @Override
    public LivingEntity getEntity() { return (LivingEntity) entity; }

    public Location getLocation() { return entity.getLocation(); }

    @Override
    public boolean isCancelled() { return cancelled; }

    @Override
    public void setCancelled(boolean cancel) { cancelled = cancel; }

    /**
     * Only part of Paper's reasons; SPAWNER, EGG and CHUNK_GEN are missing here.
     */
    public enum SpawnReason {
        NATURAL, SPAWNER_EGG, BREEDING, BUILD_IRONGOLEM, BUILD_SNOWMAN, CUSTOM, DEFAULT
    }
}
