// Stand-in for Paper's org.bukkit.World: only the members Brivarix calls.
package org.bukkit;

import java.io.File;
import java.util.Collection;
import java.util.List;
import org.bukkit.block.Biome;
import org.bukkit.entity.Player;
import org.bukkit.generator.structure.GeneratedStructure;

public interface World extends Keyed {
    String getName();

    long getTime();

    long getFullTime();

    int getMaxHeight();

    int getMinHeight();

    boolean hasStorm();

    boolean isThundering();

    List<Player> getPlayers();

    Biome getBiome(Location location);

    Collection<GeneratedStructure> getStructures(int x, int z);

    File getWorldFolder();
}
