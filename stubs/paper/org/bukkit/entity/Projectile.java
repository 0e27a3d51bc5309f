// Stand-in for Paper's org.bukkit.entity.Projectile: only the members Brivarix calls.
package org.bukkit.entity;

public interface Projectile extends Entity {
}
