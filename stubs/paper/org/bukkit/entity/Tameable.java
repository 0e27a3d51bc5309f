// Stand-in for Paper's org.bukkit.entity.Tameable: only the members Brivarix calls.
package org.bukkit.entity;

public interface Tameable extends Animals {
    boolean isTamed();
}
