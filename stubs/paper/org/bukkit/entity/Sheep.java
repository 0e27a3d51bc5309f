// Stand-in for Paper's org.bukkit.entity.Sheep: only the members Brivarix calls.
package org.bukkit.entity;

import org.bukkit.DyeColor;

public interface Sheep extends Animals {
    DyeColor getColor();

    boolean isSheared();
}
