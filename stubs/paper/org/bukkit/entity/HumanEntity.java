// Stand-in for Paper's org.bukkit.entity.HumanEntity: only the members Brivarix calls.
package org.bukkit.entity;

import java.util.Set;
import org.bukkit.GameMode;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.PlayerInventory;

public interface HumanEntity extends LivingEntity, AnimalTamer {
    String getName();

    PlayerInventory getInventory();

    GameMode getGameMode();

    int getFoodLevel();

    float getSaturation();

    Set<NamespacedKey> getDiscoveredRecipes();
}
