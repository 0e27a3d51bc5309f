/*
 * Covers the quest side of the plug-in: completion toasts, event delivery to the backend, /blw
 * verify and /blw quests. The backend counts each new event toward its seeded quests and records
 * completions. The plug-in is expected to show those completions as toasts and mark them seen. The
 * events helper shares one seen-set across calls, so each check sees only the events that arrived
 * since the last one.
 */
package net.brivarix.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

import standin.StandInServer;
import standin.backend.StandInBackend;

/** Jobs 10, 12, 13 and 14: the quest event bus, quest toasts, /blw verify and /blw quests. */
class QuestJobsTest extends Harness {

    /** The events the backend got, leaving out those whose id is in {@code seen}; their ids are added to it. */
    private List<JsonObject> events(Set<String> seen) throws Exception {
        List<JsonObject> out = new ArrayList<>();
        for (var e : state().getAsJsonObject("events").entrySet()) {
            // Set.add returns false for an id already recorded, so each event is returned once
            // across calls. The backend keys stored events by event id, so a resent id never shows
            // up twice.
            if (seen.add(e.getKey())) out.add(e.getValue().getAsJsonObject());
        }
        return out;
    }

    private static List<String> types(List<JsonObject> events) {
        // Sorting removes dependence on arrival order; duplicates are kept, so each list also
        // checks counts.
        return events.stream().map(e -> e.get("type").getAsString()).sorted().toList();
    }

    @Test
    void job10QuestCompletionToastMarkedSeen() throws Exception {
        load();
        Player steve = server.join("Steve");
        // Three stone breaks reach the target of 3 shown in the toast text for the Stone Breaker
        // quest.
        run("break Steve stone", "break Steve stone", "break Steve stone");
        // These ticks cover the event send, the completion poll and the toast.
        server.tick(220);
        assertTrue(StandInServer.toasts(steve).contains("Daily Quest: Stone Breaker — Mine 3 stone  (+50 XP)"));
        JsonObject done = state().getAsJsonArray("quest_completions").get(0).getAsJsonObject();
        // seen=true means the plug-in reported the completion back after showing it.
        assertHas("{slug: 'stone-breaker', seen: true}", done);
    }

    @Test
    void job12GameEventsStoredAndIngestedGatedByManifest() throws Exception {
        // Heartbeat and poll intervals of 3600 keep those calls out of the way. The tracking flags
        // are off, yet the events still arrive, so the event path does not depend on the stat
        // tracking flags.
        String[] cfg = {"api.flush_interval: 5", "api.heartbeat_interval: 3600", "api.stats_poll_interval: 3600",
            "tracking.blocks: false", "tracking.mobs: false", "tracking.time_played: false"};
        load(cfg);
        server.join("Steve");
        run("break Steve stone", "break Steve dirt", "kill Steve sheep");
        server.tick(120);
        Set<String> seen = new HashSet<>();
        List<JsonObject> sent = events(seen);
        // The join also yields session.start, so three types arrive for the three scripted actions
        // plus the join.
        assertEquals(List.of("block.mine", "entity.kill", "session.start"), types(sent));
        for (JsonObject e : sent) {
            if (e.get("type").getAsString().equals("block.mine")) assertHas("{block_type: 'minecraft:stone'}", e.getAsJsonObject("payload"));
            if (e.get("type").getAsString().equals("entity.kill")) assertHas("{species: 'sheep', age: 'adult'}", e.getAsJsonObject("subject"));
        }

        // The port is kept so the restarted backend is reachable at the URL already in config.yml.
        int port = URI.create(backend.url()).getPort();
        backend.stop();
        run("break Steve stone");
        server.tick(120);
        Path store = root.resolve("plugins/Brivarix/events");
        try (Stream<Path> files = Files.list(store)) {
            // With the backend down, the unsent event must sit in a file under
            // plugins/Brivarix/events. A file that cannot be read counts as no match.
            assertTrue(files.anyMatch(f -> {
                try {
                    return Files.readString(f).contains("\"block.mine\"");
                } catch (Exception ex) {
                    return false;
                }
            }));
        }
        // The new backend starts with empty state while seen still holds the old ids. Exactly one
        // block.mine means only the stored event was sent.
        backend = StandInBackend.start(port, SEED);
        Thread.sleep(4100); // the sender's back-off after one failed send is wall-clock time
        server.tick(100);
        assertEquals(List.of("block.mine"), types(events(seen)));

        backend.stop();
        run("break Steve stone");
        // This time the server stops before sending. The new load on the same root must pick the
        // event up from disk and deliver it.
        server.stop();
        backend = StandInBackend.start(port, SEED);
        load(cfg);
        server.tick(120);
        assertEquals(List.of("block.mine"), types(events(seen)));
    }

    @Test
    void job13VerifyLinksOnceAndAnswersEachCase() throws Exception {
        load();
        Player alex = server.join("Alex");
        Player carl = server.join("Carl");
        // Alex links with the code, and the backend records account acct-1 for his uuid.
        assertEquals(List.of("Your Minecraft account is now linked to your Brivarix account."), command(alex, "blw verify ABC123"));
        assertEquals("acct-1", state().getAsJsonObject("linked").get(alex.getUniqueId().toString()).getAsString());
        // Carl's reused code and the unknown code get the same reply. The chat accumulates, so the
        // last call returns all three answers, ending with the usage line for a missing code.
        command(carl, "blw verify ABC123");
        command(carl, "blw verify NOPE42");
        String invalid = "That code is invalid or has expired. Get a new one on the dashboard.";
        assertEquals(List.of(invalid, invalid, "Usage: /blw verify <code>"), command(carl, "blw verify"));
    }

    @Test
    void job14QuestBoardDailyWeeklyAndUnlinked() throws Exception {
        load();
        Player steve = server.join("Steve");
        Player alex = server.join("Alex");
        command(steve, "blw quests");
        // Steve's chat accumulates, so this list starts with the daily board from the first call.
        // The weekly section is only added when asked for.
        assertEquals(List.of("Daily quests", "- Stone Breaker 0/3 (+50 XP)",
                "Daily quests", "- Stone Breaker 0/3 (+50 XP)", "Weekly quests", "- Regular 0/2 (+100 XP)"),
                command(steve, "blw quests weekly"));
        // Alex is not linked in this test's fresh backend, so he gets the link prompt instead of a
        // board.
        assertEquals(List.of("Link your account to see your quests: get a code on the dashboard, then run /blw verify <code>."),
                command(alex, "blw quests"));
    }
}
