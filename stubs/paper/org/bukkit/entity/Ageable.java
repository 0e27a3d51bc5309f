// Stand-in for Paper's org.bukkit.entity.Ageable: only the members Brivarix calls.
package org.bukkit.entity;

public interface Ageable extends Creature {
    boolean isAdult();
}
