// Stand-in for Paper's org.bukkit.entity.LivingEntity: only the members Brivarix calls.
package org.bukkit.entity;

import java.util.Collection;
import org.bukkit.attribute.Attributable;
import org.bukkit.potion.PotionEffect;

public interface LivingEntity extends Attributable, Damageable {
    Player getKiller();

    boolean isLeashed();

    boolean isSleeping();

    Collection<PotionEffect> getActivePotionEffects();
}
