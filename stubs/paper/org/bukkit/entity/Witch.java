// Stand-in for Paper's org.bukkit.entity.Witch: only the members Brivarix calls.
package org.bukkit.entity;

public interface Witch extends Monster {
}
