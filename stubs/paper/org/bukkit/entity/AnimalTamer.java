// Stand-in for Paper's org.bukkit.entity.AnimalTamer: only the members Brivarix calls.
package org.bukkit.entity;

import java.util.UUID;

public interface AnimalTamer {
    String getName();

    UUID getUniqueId();
}
