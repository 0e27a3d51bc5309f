// Stand-in for Paper's org.bukkit.entity.Monster: only the members Brivarix calls.
package org.bukkit.entity;

public interface Monster extends Creature {
}
