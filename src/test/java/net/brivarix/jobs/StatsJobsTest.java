/*
 * Checks what the plug-in reports from player activity. It sends counter stats, vanilla statistic
 * snapshots, runtime snapshots, and advancements turned into custom stats. Each test scripts
 * actions with run, Stub or events, ticks so a flush happens, and then reads the backend's entry
 * for that player through of.
 */
package net.brivarix.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.List;
import java.util.Map;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Statistic;
import org.bukkit.advancement.Advancement;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerAdvancementDoneEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;

import standin.Stub;

/** Jobs 2 to 5 and 7: what players do, sent as stats, snapshots and custom events. */
class StatsJobsTest extends Harness {

    @Test
    void job2BlocksKillsDeathsNamedAndFlagStopsCount() throws Exception {
        load();
        Player steve = server.join("Steve");
        run("break Steve stone", "break Steve dirt", "place Steve stone", "kill Steve zombie", "die Steve");
        server.tick(20);
        // Two breaks, one place, one kill and one death map to these counter totals.
        assertHas("{blocks_broken: 2, blocks_placed: 1, mobs_killed: 1, deaths: 1}", of("stats", steve));
        // The backend also keeps the username sent with the stats, keyed by uuid.
        assertEquals("Steve", state().getAsJsonObject("players").get(steve.getUniqueId().toString()).getAsString());

        // The backend keeps its totals across the reload. With mob tracking off, the kill leaves
        // mobs_killed at 1 while the death raises deaths to 2.
        load("tracking.mobs: false");
        steve = server.join("Steve");
        run("kill Steve zombie", "die Steve");
        server.tick(20);
        assertHas("{mobs_killed: 1, deaths: 2}", of("stats", steve));
    }

    @Test
    void job3TimePlayedAndDistanceWalked() throws Exception {
        load();
        Player steve = server.join("Steve");
        // The test expects walking 5 to be reported as a distance_walked of 500.
        run("walk Steve 5");
        // time_played follows wall-clock time, so at least one real second must pass before the
        // flush for it to reach 1.
        Thread.sleep(1100);
        server.tick(20);
        JsonObject stats = of("stats", steve);
        assertEquals(500, stats.get("distance_walked").getAsLong());
        assertTrue(stats.get("time_played").getAsLong() >= 1);
    }

    @Test
    void job4VanillaStatisticSnapshots() throws Exception {
        load();
        Player steve = server.join("Steve");
        Stub.increment(steve, Statistic.MINE_BLOCK, Material.STONE, 3);
        Stub.increment(steve, Statistic.KILL_ENTITY, EntityType.ZOMBIE, 2);
        Stub.increment(steve, Statistic.JUMP, 7);
        Stub.state(steve).put("Level", 4);
        server.tick(40);
        // Compared as a whole object, so no other keys may appear. The Level value of 4 must show
        // up as scoreboard:level.
        assertEquals(JsonParser.parseString("{'minecraft:mined/stone': 3, 'minecraft:killed/zombie': 2,"
                + " 'minecraft:custom/jump': 7, 'scoreboard:level': 4}"), of("stat_snapshots", steve));
    }

    @Test
    void job5RuntimeSnapshots() throws Exception {
        load();
        Player steve = server.join("Steve");
        // An effect type that only supplies its key, which is all the snapshot reads.
        PotionEffectType speed = new PotionEffectType() {
            @Override
            public NamespacedKey getKey() {
                return NamespacedKey.minecraft("speed");
            }
        };
        Stub.state(steve).putAll(Map.of("Location", new Location(server.getWorld("world_nether"), 10.5, 70, -3.5),
                "Level", 4, "Health", 15.0, "FoodLevel", 18, "GameMode", GameMode.CREATIVE,
                "ActivePotionEffects", List.of(new PotionEffect(speed, 200, 1)),
                "BedSpawnLocation", new Location(server.getWorld("world"), 5, 64, 7)));
        // Slot 39 holds the carved pumpkin, which must be reported in the head slot.
        steve.getInventory().setItem(39, new ItemStack(Material.CARVED_PUMPKIN));
        server.tick(40);
        JsonObject r = of("runtime_snapshots", steve);
        // The biome and weather values are not set by the test; they come from the server the test
        // runs on.
        assertHas("{dimension: 'minecraft:the_nether', biome: 'minecraft:plains', x: 10.5, y: 70, z: -3.5, xp_level: 4,"
                + " health: 15, max_health: 20, food_level: 18, game_mode: 'creative', weather: 'clear',"
                + " spawn_dimension: 'minecraft:overworld', spawn_x: 5, spawn_y: 64, spawn_z: 7}", r);
        assertHas("{id: 'minecraft:speed', amplifier: 1, durationTicks: 200}", r.getAsJsonArray("effects").get(0).getAsJsonObject());
        assertHas("{slot: 'head', itemId: 'minecraft:carved_pumpkin', count: 1}", r.getAsJsonArray("equipment").get(0).getAsJsonObject());
    }

    @Test
    void job7MinecraftAndBlwAdvancementsBecomeCustomStats() throws Exception {
        load();
        Player steve = server.join("Steve");
        for (NamespacedKey key : List.of(NamespacedKey.minecraft("story/mine_stone"), new NamespacedKey("blw", "first_steps"),
                new NamespacedKey("other", "thing"), new NamespacedKey("blw", "toast/quest"))) {
            // Each advancement is built with only its key and fired straight as an event, without
            // granting it.
            server.callEvent(new PlayerAdvancementDoneEvent(steve, Stub.make(server, Advancement.class, "Key", key)));
        }
        server.tick(20);
        JsonObject stats = of("stats", steve);
        assertHas("{'minecraft:story/mine_stone': 1, 'blw:first_steps': 1}", stats);
        // Only the minecraft namespace and blw keys outside toast/ become custom stats, each with
        // a count of 1.
        assertFalse(stats.has("other:thing") || stats.has("blw:toast/quest"));
    }
}
