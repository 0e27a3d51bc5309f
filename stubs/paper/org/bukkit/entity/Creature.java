// Stand-in for Paper's org.bukkit.entity.Creature: only the members Brivarix calls.
package org.bukkit.entity;

public interface Creature extends Mob {
}
