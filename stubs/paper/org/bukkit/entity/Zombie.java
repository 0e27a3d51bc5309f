// Stand-in for Paper's org.bukkit.entity.Zombie: only the members Brivarix calls.
package org.bukkit.entity;

public interface Zombie extends Monster, Ageable {
}
