// Stand-in for Paper's org.bukkit.OfflinePlayer: only the members Brivarix calls.
package org.bukkit;

import java.util.UUID;
import org.bukkit.entity.AnimalTamer;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.permissions.ServerOperator;

public interface OfflinePlayer extends ServerOperator, AnimalTamer {
    UUID getUniqueId();

    String getName();

    boolean isOnline();

    Player getPlayer();

    boolean isWhitelisted();

    void setWhitelisted(boolean value);

    int getStatistic(Statistic statistic);

    int getStatistic(Statistic statistic, Material material);

    int getStatistic(Statistic statistic, EntityType entityType);

    Location getRespawnLocation();

    @Deprecated
    Location getBedSpawnLocation();
}
