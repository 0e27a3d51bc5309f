// Stand-in for Paper's org.bukkit.entity.ChestedHorse: only the members Brivarix calls.
package org.bukkit.entity;

public interface ChestedHorse extends AbstractHorse {
    boolean isCarryingChest();
}
