// Stand-in for Paper's org.bukkit.entity.Creeper: only the members Brivarix calls.
package org.bukkit.entity;

public interface Creeper extends Monster {
    boolean isPowered();
}
