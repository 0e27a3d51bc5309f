// Stand-in for Paper's org.bukkit.entity.Damageable: only the members Brivarix calls.
package org.bukkit.entity;

public interface Damageable extends Entity {
    double getHealth();
}
