// Stand-in for Paper's org.bukkit.entity.Entity: only the members Brivarix calls.
package org.bukkit.entity;

import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.event.entity.EntityDamageEvent;

public interface Entity extends CommandSender {
    UUID getUniqueId();

    EntityType getType();

    Location getLocation();

    World getWorld();

    EntityDamageEvent getLastDamageCause();

    Entity getVehicle();

    String getCustomName();

    boolean isInWater();

    int getFireTicks();

    int getTicksLived();
}
