// Stand-in for Paper's org.bukkit.entity.AbstractArrow: only the members Brivarix calls.
package org.bukkit.entity;

public interface AbstractArrow extends Projectile {
}
