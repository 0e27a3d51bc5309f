// Stand-in for Paper's org.bukkit.entity.Skeleton: only the members Brivarix calls.
package org.bukkit.entity;

public interface Skeleton extends Monster {
}
