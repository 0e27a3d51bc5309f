// Stand-in for Paper's org.bukkit.entity.Phantom: only the members Brivarix calls.
package org.bukkit.entity;

public interface Phantom extends Mob {
}
