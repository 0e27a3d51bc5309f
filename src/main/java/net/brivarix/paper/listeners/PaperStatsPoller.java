package net.brivarix.paper.listeners;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.brivarix.common.BrivarixCore;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Statistic;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * Snapshots {@link org.bukkit.entity.Player#getStatistic} for every online player at the
 * configured stats poll interval and hands each non-empty snapshot to
 * {@link BrivarixCore#recordStatSnapshot}.
 */
public final class PaperStatsPoller {

    /**
     * 20 is the server's nominal tick rate, used to turn the configured interval into ticks.
     */
    private static final long TICKS_PER_SECOND = 20L;

    /**
     * Block statistics that are polled, mapped to the action verb used in the stat id.
     */
    private static final Map<Statistic, String> BLOCK_STATS = Map.of(
        Statistic.MINE_BLOCK, "mined"
    );

    /**
     * Item statistics that are polled, mapped to the action verb used in the stat id.
     */
    private static final Map<Statistic, String> ITEM_STATS = Map.of(
        Statistic.USE_ITEM, "used",
        Statistic.BREAK_ITEM, "broken",
        Statistic.CRAFT_ITEM, "crafted",
        Statistic.PICKUP, "picked_up",
        Statistic.DROP, "dropped"
    );

    /**
     * Entity statistics that are polled, mapped to the action verb used in the stat id.
     */
    private static final Map<Statistic, String> ENTITY_STATS = Map.of(
        Statistic.KILL_ENTITY, "killed",
        Statistic.ENTITY_KILLED_BY, "killed_by"
    );

    /**
     * Untyped statistics, collected once at class initialisation.
     */
    private static final List<Statistic> CUSTOM;

    /**
     * Non-legacy block and item materials, collected once at class initialisation.
     */
    private static final List<Material> BLOCKS = new ArrayList<>();
    private static final List<Material> ITEMS = new ArrayList<>();

    /**
     * All entity types except {@code UNKNOWN}, collected once at class initialisation.
     */
    private static final List<EntityType> ENTITIES = new ArrayList<>();

    static {
        // Legacy materials are excluded. A material that is both a block and an item goes into
        // both lists.
        for (Material m : Material.values()) {
            if (m.isLegacy()) continue;
            if (m.isBlock()) BLOCKS.add(m);
            if (m.isItem()) ITEMS.add(m);
        }
        for (EntityType e : EntityType.values()) {
            if (e != EntityType.UNKNOWN) ENTITIES.add(e);
        }

        List<Statistic> customList = new ArrayList<>();
        for (Statistic s : Statistic.values()) {
            if (s.getType() == Statistic.Type.UNTYPED) customList.add(s);
        }
        CUSTOM = customList;
    }

    private final JavaPlugin plugin;
    private final BrivarixCore core;
    private BukkitTask task;

    public PaperStatsPoller(JavaPlugin plugin, BrivarixCore core) {
        this.plugin = plugin;
        this.core = core;
    }

    public void start() {
        // Calling start while a task is running does nothing, so there is never more than one
        // timer.
        if (task != null) return;
        // The first poll happens one interval after start, not immediately.
        this.task = plugin.getServer().getScheduler()
            .runTaskTimer(plugin, this::poll, pollIntervalTicks(), pollIntervalTicks());
    }

    public void stop() {
        if (task != null) {
            task.cancel();
            // Clearing the field lets a later start schedule a new timer.
            task = null;
        }
    }

    private void poll() {
        for (Player player : plugin.getServer().getOnlinePlayers()) {
            Map<String, Long> snapshot = snapshot(player);
            if (snapshot.isEmpty()) continue;
            core.recordStatSnapshot(player.getUniqueId(), player.getName(), snapshot);
        }
    }

    /**
     * Build the per-player stat snapshot from the polled statistics. Only positive values are
     * included, plus the player's XP level.
     */
    private static Map<String, Long> snapshot(Player p) {
        // Each poll makes about |CUSTOM| + |BLOCKS| + 5 × |ITEMS| + 2 × |ENTITIES| getStatistic
        // calls per online player, all on the timer's thread.
        Map<String, Long> out = new HashMap<>();

        // Untyped counters; each is a single per-player value.
        for (Statistic s : CUSTOM) {
            long v = p.getStatistic(s);
            // A key of minecraft:jump is stored as "minecraft:custom/jump".
            if (v > 0) out.put(id(s.getKey(), "custom"), v);
        }

        for (Map.Entry<Statistic, String> e : BLOCK_STATS.entrySet()) {
            for (Material m : BLOCKS) {
                long v = materialStat(p, e.getKey(), m);
                // Block and item ids differ only by verb, for example "minecraft:mined/stone"
                // versus "minecraft:used/stone", so they never overwrite each other.
                if (v > 0) out.put(id(m.getKey(), e.getValue()), v);
            }
        }

        for (Map.Entry<Statistic, String> e : ITEM_STATS.entrySet()) {
            for (Material m : ITEMS) {
                long v = materialStat(p, e.getKey(), m);
                if (v > 0) out.put(id(m.getKey(), e.getValue()), v);
            }
        }

        for (Map.Entry<Statistic, String> e : ENTITY_STATS.entrySet()) {
            for (EntityType et : ENTITIES) {
                long v = entityStat(p, e.getKey(), et);
                if (v > 0) out.put(id(et.getKey(), e.getValue()), v);
            }
        }

        // The player's XP level, always included.
        out.put("scoreboard:level", (long) p.getLevel());

        return out;
    }

    /**
     * minecraft:zombie with "killed" gives "minecraft:killed/zombie".
     */
    private static String id(NamespacedKey key, String type) {
        // namespace:type/key
        return key.getNamespace() + ":" + type + "/" + key.getKey();
    }

    private static long materialStat(Player p, Statistic s, Material m) {
        // Bukkit throws IllegalArgumentException for (statistic, material) pairs it rejects.
        try {
            return p.getStatistic(s, m);
        } catch (IllegalArgumentException ex) {
            return 0L;
        }
    }

    private static long entityStat(Player p, Statistic s, EntityType et) {
        // Same treatment as materialStat — rejected (statistic, entity) pairs count as 0.
        try {
            return p.getStatistic(s, et);
        } catch (IllegalArgumentException ex) {
            return 0L;
        }
    }

    private long pollIntervalTicks() {
        // toSeconds truncates. 30 s gives 600 ticks, and anything under one second gives 0, which
        // is clamped to 1 tick.
        return Math.max(1L, core.config().statsPollInterval().toSeconds() * TICKS_PER_SECOND);
    }
}
