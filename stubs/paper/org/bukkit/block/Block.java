// Stand-in for Paper's org.bukkit.block.Block: only the members Brivarix calls.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;

public interface Block {
    Material getType();

    World getWorld();

    Location getLocation();

    int getX();

    int getY();

    int getZ();
}
