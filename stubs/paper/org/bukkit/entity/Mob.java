// Stand-in for Paper's org.bukkit.entity.Mob: only the members Brivarix calls.
package org.bukkit.entity;

public interface Mob extends LivingEntity {
}
