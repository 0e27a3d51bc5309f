/*
 * Drives the plug-in through start-up, heartbeat, whitelist sync and the /blw admin commands. Each
 * test writes config.yml through load, lets the server tick, and then checks one of four things:
 * plug-in state, the registered listeners, the captured log, chat replies, or the backend's
 * /admin/state JSON. A test may call load several times. Each call stops the previous server but
 * keeps the same temp root and the same backend, so files and backend totals carry over between
 * phases. The log list also keeps growing across loads, so checks use contains rather than
 * position.
 */
package net.brivarix.jobs;

import static java.util.stream.Collectors.toSet;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.junit.jupiter.api.Test;

import standin.StandInServer;

/** Jobs 1, 6, 11 and 15: enable, heartbeat, whitelist sync, admin commands. */
class LifecycleJobsTest extends Harness {

    @Test
    void job1Enable() throws Exception {
        // A datapack folder in the nether world with a .blw-version marker of 2.3.0. Enabling must
        // delete it and name that version in the log.
        Path retired = Files.createDirectories(root.resolve("world_nether/datapacks/blw"));
        Files.writeString(retired.resolve(".blw-version"), "2.3.0");
        // An unrelated datapack that must survive, so removal is limited to the blw folder.
        Path other = Files.createDirectories(root.resolve("world/datapacks/other"));
        load();
        assertTrue(plugin.core().isRunning());
        // Compared as a set of simple class names, so registration order does not matter. Only
        // listeners whose plugin is the current one are counted.
        assertEquals(Set.of("PaperEventBridge", "PaperAdvancementListener", "PaperAdvancementForwarder",
                "OnlinePlayerTracker", "QuestEventBridge"), HandlerList.REGISTERED.stream()
                .filter(r -> r.getPlugin() == plugin).map(r -> r.getListener().getClass().getSimpleName()).collect(toSet()));
        assertFalse(Files.exists(retired));
        assertTrue(Files.exists(other));
        assertTrue(log.contains("INFO Removed the retired Brivarix datapack (2.3.0) from world 'world_nether'"
                + " — achievements are now detected by the backend engine."));

        // Overrides come after the defaults in writeConfig's map, so the blank url replaces the
        // backend URL. The log must name only the url error, not a max_batch_size of 0, which the
        // loader clamps to 1.
        load("api.max_batch_size: 0", "api.url: ''");
        assertFalse(plugin.isEnabled());
        assertTrue(log.contains("SEVERE Brivarix config invalid: api.url must not be blank — plugin disabled."));

        // With a blank token the plug-in stays enabled but its core does not run.
        load("api.token: ''");
        assertTrue(plugin.isEnabled());
        assertFalse(plugin.core().isRunning());
        // The whole list is checked, so no listener may remain from this load or from the earlier
        // ones.
        assertTrue(HandlerList.REGISTERED.isEmpty());
        assertTrue(log.stream().anyMatch(l -> l.startsWith("WARNING Brivarix: no API token configured")));
        CommandSender console = server.getConsoleSender();
        // The reply is read without ticking, so the console answer must be written during
        // dispatch.
        server.dispatchCommand(console, "blw status");
        assertTrue(last(StandInServer.chat(console)).startsWith("Brivarix is not running on Paper"));
    }

    @Test
    void job6HeartbeatTelemetryOnlyWhenEnabled() throws Exception {
        load();
        server.join("Steve");
        server.tick(20);
        // Several heartbeats can arrive during the ticks; only the latest is checked.
        JsonArray beats = state().getAsJsonArray("heartbeats");
        JsonObject plain = beats.get(beats.size() - 1).getAsJsonObject();
        assertHas("{players_online: 1, players_max: 20, mc_version: '1.21.4', platform: 'paper',"
                + " plugin_version: '1.0.0', telemetry_enabled: false}", plain);
        // Without telemetry these keys must be absent, not merely zero.
        for (String k : List.of("tps_1m", "tps_5m", "tps_15m", "mspt", "uptime_seconds", "mem_used_mb", "mem_max_mb", "players")) {
            assertFalse(plain.has(k), k);
        }

        load("telemetry.enabled: true");
        // load started a new server, so the player must join again.
        server.join("Steve");
        server.tick(20);
        beats = state().getAsJsonArray("heartbeats");
        JsonObject full = beats.get(beats.size() - 1).getAsJsonObject();
        assertHas("{players_online: 1, tps_1m: 20, tps_5m: 20, tps_15m: 20, mspt: 5, telemetry_enabled: true}", full);
        assertTrue(full.has("uptime_seconds") && full.get("mem_used_mb").getAsInt() > 0);
        // With telemetry on, the heartbeat also lists each online player by name and uuid.
        assertHas("{name: 'Steve', uuid: '5627dd98-e6be-3c21-b8a8-e92344183641'}",
                full.getAsJsonArray("players").get(0).getAsJsonObject());
    }

    @Test
    void job11WhitelistActionAppliedAndAcked() throws Exception {
        // This uuid is expected to match the seed's first whitelist action.
        UUID alex = UUID.fromString("36532b5e-c442-3dbb-a24c-c7e55d0f979a");
        load();
        server.tick(601);
        assertTrue(server.whitelist.contains(alex));
        // The backend's pending list only returns unacked actions, so acked=true shows the plug-in
        // reported the action.
        assertTrue(state().getAsJsonArray("whitelist").get(0).getAsJsonObject().get("acked").getAsBoolean());
        // After a manual removal and more polling, Alex stays off the whitelist, so an
        // acknowledged action is not applied twice.
        server.whitelist.remove(alex);
        server.tick(600);
        assertFalse(server.whitelist.contains(alex));
    }

    @Test
    void job15AdminCommandsAndReloadWithToken() throws Exception {
        load("api.token: ''");
        Player admin = server.join("Admin");
        admin.setOp(true);
        Player guest = server.join("Guest");
        for (String sub : List.of("status", "flush", "reload")) {
            // A player without op is refused every admin sub-command, and the message names the
            // sub-command.
            assertEquals("You don't have permission to use /blw " + sub + ".", last(command(guest, "blw " + sub)));
        }
        assertTrue(last(command(admin, "blw status")).startsWith("Brivarix is not running"));
        // Rewrites config.yml with the default token, so /blw reload can start the core without
        // restarting the server.
        writeConfig();
        assertEquals("Brivarix reloaded.", last(command(admin, "blw reload")));
        run("break Admin stone");
        // The block break stays buffered as one pending stat key until a flush.
        assertEquals("Brivarix is running on Paper 1.21.4-R0.1-SNAPSHOT; 1 pending stat keys.",
                last(command(admin, "blw status")));
        assertEquals("Flushing pending stats now.", last(command(admin, "blw flush")));
        assertEquals(1, of("stats", admin).get("blocks_broken").getAsLong());
        writeConfig("api.url: ''");
        // A failed reload answers with the error. The following break still reaches the backend,
        // taking its total to 2, so the plug-in keeps running on its previous config.
        assertEquals("Brivarix config invalid: api.url must not be blank", last(command(admin, "blw reload")));
        run("break Admin stone");
        command(admin, "blw flush");
        assertEquals(2, of("stats", admin).get("blocks_broken").getAsLong());
    }
}
