package net.brivarix.paper.quest;

import net.brivarix.common.events.Event;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;

/**
 * Build {@link Event.Where} values from any Bukkit {@link Location}.
 *
 * <p>The "distance from origin" field is computed on the XZ plane and
 * rounded to whole blocks.
 */
public final class PaperWhere {

    private PaperWhere() {}

    public static Event.Where of(Location loc) {
        if (loc == null) {
            return null;
        }
        World world = loc.getWorld();
        // The dimension keeps its full namespaced key and is null when the location has no world.
        String dimension = world != null ? world.getKey().toString() : null;
        String biome = biomeId(world, loc);
        double x = loc.getX();
        double z = loc.getZ();
        // Y is ignored: x=3, z=4 gives 5.0, the rounded long stored as a double.
        double dist = Math.round(Math.sqrt(x * x + z * z));
        return new Event.Where(x, z, dimension, dist, biome);
    }

    public static Event.Where of(Entity e) {
        return e == null ? null : of(e.getLocation());
    }

    private static String biomeId(World world, Location loc) {
        if (world == null) {
            return null;
        }
        // Any failure during the biome lookup yields a null biome rather than losing the whole
        // Where value.
        try {
            return world.getBiome(loc).getKey().toString();
        } catch (Throwable ignored) {
            return null;
        }
    }
}
