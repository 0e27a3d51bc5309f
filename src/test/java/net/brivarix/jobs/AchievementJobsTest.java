/*
 * End-to-end achievement tests on the Harness server: first that each in-game trigger unlocks its
 * own slug, then that an unlock reaches its player as a toast and is announced in chat. Each
 * trigger runs for a player named after the slug it should earn, so the unlocks array of state()
 * can be grouped by username and compared as whole sets. server.tick lets scheduled work run
 * before anything is checked.
 */
package net.brivarix.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.entity.EntityTargetLivingEntityEvent;
import org.bukkit.event.player.PlayerBedEnterEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.junit.jupiter.api.Test;

import standin.StandInServer;
import standin.Stub;

/** Jobs 8 and 9: achievements detected in game, then toasted and announced. */
class AchievementJobsTest extends Harness {

    /**
     * Like a Consumer of Player, but allowed to throw checked exceptions.
     */
    interface Trigger {
        void on(Player p) throws Exception;
    }

    /**
     * Replaces the main-hand item with a single item of the given material.
     */
    private void hold(Player p, Material m) {
        p.getInventory().setItemInMainHand(new ItemStack(m));
    }

    @Test
    void job8EachTriggerUnlocksItsSlug() throws Exception {
        load();
        // Insertion order makes players join, and results get checked, in the order written.
        Map<String, Trigger> triggers = new LinkedHashMap<>();
        // Joining alone earns the join slug, so this trigger does nothing.
        triggers.put("hello-brivarix", p -> { });
        triggers.put("three-am-diamond", p -> {
            // Sets the world's Time value before the diamond ore is broken.
            Stub.state(p.getWorld()).put("Time", 21500L);
            run("break three-am-diamond diamond_ore");
        });
        triggers.put("jeb-the-rainbow", p -> {
            ItemStack tag = new ItemStack(Material.NAME_TAG);
            ItemMeta meta = tag.getItemMeta();
            meta.setDisplayName("jeb_");
            tag.setItemMeta(meta);
            p.getInventory().setItemInMainHand(tag);
            // Right-clicks a freshly spawned sheep with the main hand while holding a name tag
            // named jeb_.
            server.callEvent(new PlayerInteractEntityEvent(p, server.spawn(EntityType.SHEEP, p.getLocation()), EquipmentSlot.HAND));
        });
        triggers.put("full-inventory-genius", p -> {
            // Fills slots 0 to 35 with dirt, then fires a pickup event with no item.
            for (int i = 0; i < 36; i++) p.getInventory().setItem(i, new ItemStack(Material.DIRT));
            server.callEvent(new EntityPickupItemEvent(p, null, 0));
        });
        for (String metal : List.of("iron", "diamond", "netherite")) {
            // metal is the variable of an enhanced for, so each lambda captures its own value:
            // iron, diamond, netherite.
            triggers.put("swordmaster-" + metal, p -> {
                // Builds the material name from the metal, so iron gives IRON_SWORD.
                hold(p, Material.valueOf(metal.toUpperCase() + "_SWORD"));
                run("kill " + p.getName() + " zombie");
            });
        }
        triggers.put("witch-hunter", p -> run("kill witch-hunter witch"));
        triggers.put("deadly-dozen", p -> {
            // Twelve zombie kills in a row.
            for (int i = 0; i < 12; i++) run("kill deadly-dozen zombie");
        });
        triggers.put("void-kissed", p -> {
            // Stores a void damage event as the last damage cause before the death.
            Stub.state(p).put("LastDamageCause", new EntityDamageEvent(p, EntityDamageEvent.DamageCause.VOID, 100));
            run("die void-kissed");
        });
        triggers.put("death-by-cake", p -> {
            hold(p, Material.CAKE);
            run("die death-by-cake");
        });
        triggers.put("death-by-self", p -> {
            // Sets the player as their own killer before the death.
            Stub.state(p).put("Killer", p);
            run("die death-by-self");
        });
        // Enters a white bed placed in world_the_end, with result OK.
        triggers.put("end-of-world-bed", p -> server.callEvent(new PlayerBedEnterEvent(p, Stub.make(server, Block.class,
                "Type", Material.WHITE_BED, "Location", new Location(server.getWorld("world_the_end"), 0, 64, 0)),
                PlayerBedEnterEvent.BedEnterResult.OK)));
        triggers.put("skybridger", p -> {
            // Moves the player to y 319 before placing stone.
            Stub.state(p).put("Location", new Location(p.getWorld(), 0.5, 319, 0.5));
            run("place skybridger stone");
        });
        // A phantom spawned at the player targets them.
        triggers.put("all-nighter", p -> server.callEvent(
                new EntityTargetLivingEntityEvent(server.spawn(EntityType.PHANTOM, p.getLocation()), p)));
        triggers.put("dozen-reset", p -> {
            // Eleven kills, a death, then one more kill: twelve kills in all, yet deadly-dozen
            // must not unlock, so the death has to reset the count.
            for (int i = 0; i < 11; i++) run("kill dozen-reset zombie");
            run("die dozen-reset", "kill dozen-reset zombie");
        });
        for (Map.Entry<String, Trigger> t : triggers.entrySet()) t.getValue().on(server.join(t.getKey()));
        // 20 ticks run after every trigger before the unlocks are read.
        server.tick(20);

        Map<String, Set<String>> unlocked = new HashMap<>();
        // Groups unlocked slugs by username from the unlocks array.
        for (JsonElement e : state().getAsJsonArray("unlocks")) {
            JsonObject u = e.getAsJsonObject();
            unlocked.computeIfAbsent(u.get("username").getAsString(), k -> new HashSet<>()).add(u.get("slug").getAsString());
        }
        for (String name : triggers.keySet()) {
            Set<String> expected = new HashSet<>(Set.of("hello-brivarix"));
            // Every player expects the join slug plus its own, except dozen-reset, which expects
            // the join slug only.
            if (!name.equals("dozen-reset")) expected.add(name);
            // Comparing whole sets also fails if a trigger unlocks a slug it does not name, such
            // as one sword slug earning another.
            assertEquals(expected, unlocked.get(name), name);
        }
    }

    @Test
    void job9ToastAndBroadcastMaskedForFullyHidden() throws Exception {
        load();
        Player alice = server.join("Alice");
        Player bob = server.join("Bob");
        // Dying while holding cake is Alice's trigger for death-by-cake.
        hold(alice, Material.CAKE);
        run("die Alice");
        // 120 ticks pass before the toast, the chat and the shown flags are checked.
        server.tick(120);
        assertTrue(StandInServer.toasts(alice).contains("Death by Cake — Die holding a cake"));
        // Alice's own chat line names the achievement.
        assertTrue(StandInServer.chat(alice).contains("✨ Alice uncovered a hidden achievement [Death by Cake]"));
        List<String> bobChat = StandInServer.chat(bob);
        // Bob sees the announcement with the name replaced by ???, and no line of his chat
        // mentions Cake.
        assertTrue(bobChat.contains("✨ Alice uncovered a hidden achievement [???]"));
        assertTrue(bobChat.stream().noneMatch(l -> l.contains("Cake")));
        // Every stored unlock, both players' join slugs included, must be marked shown.
        for (JsonElement u : state().getAsJsonArray("unlocks")) {
            assertTrue(u.getAsJsonObject().get("shown").getAsBoolean(), u.toString());
        }
    }
}
