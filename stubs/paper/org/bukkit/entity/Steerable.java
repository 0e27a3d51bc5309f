// Stand-in for Paper's org.bukkit.entity.Steerable: only the members Brivarix calls.
package org.bukkit.entity;

public interface Steerable extends Animals {
    boolean hasSaddle();
}
