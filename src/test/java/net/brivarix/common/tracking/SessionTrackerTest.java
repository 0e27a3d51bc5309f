/*
 * Checks the session tracker's time_played and distance_walked stats and the config flags that
 * turn them off. A StatBatcher subclass sums each recorded delta into recorded by stat name. The
 * platform adapter reports the players in walkedCm as online, with their walked distance in
 * centimetres or -1 for an unknown player. Tests call tick by hand and move a session's last tick
 * time back by reflection, so elapsed time is exact instead of waiting on the clock.
 */
package net.brivarix.common.tracking;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.brivarix.common.batch.StatBatcher;
import net.brivarix.common.config.BrivarixConfig;
import net.brivarix.common.platform.PlatformAdapter;
import net.brivarix.common.platform.PlatformInfo;
import net.brivarix.common.platform.PluginLogger;
import net.brivarix.common.platform.Scheduler;
import net.brivarix.common.platform.ServerHealth;

import org.junit.jupiter.api.Test;

class SessionTrackerTest {

    private final UUID player = UUID.randomUUID();
    /**
     * Walked distance per player; its keys also serve as the online player set.
     */
    private final Map<UUID, Long> walkedCm = new HashMap<>();
    /**
     * Sum of deltas per stat name; tests remove a key after reading it, so later checks see only
     * new deltas.
     */
    private final Map<String, Long> recorded = new HashMap<>();
    /**
     * Null API and logger suffice because record is overridden and nothing here flushes.
     */
    private final StatBatcher batcher = new StatBatcher(null, null, 1) {
        @Override
        public void record(UUID uuid, String eventType, long delta) {
            recorded.merge(eventType, delta, Long::sum);
        }
    };

    /**
     * Builds a tracker whose config turns time played and distance on or off as given, with all
     * other settings fixed.
     */
    private SessionTracker tracker(boolean timePlayed, boolean distance) {
        Duration s = Duration.ofSeconds(1);
        BrivarixConfig config = new BrivarixConfig("http://127.0.0.1", "t", s, 500,
                true, true, true, timePlayed, distance, false, s, s, true, false);
        return new SessionTracker(new PlatformAdapter() {
            public PlatformInfo info() { return null; }
            public PluginLogger logger() { return null; }
            public Scheduler scheduler() { return null; }
            public BrivarixConfig config() { return config; }
            public Set<UUID> onlinePlayerUuids() { return walkedCm.keySet(); }
            // -1 marks a player without a reading.
            public long distanceWalkedCm(UUID uuid) { return walkedCm.getOrDefault(uuid, -1L); }
            public ServerHealth serverHealth() { return null; }
        }, batcher);
    }

    /** Moves the player's last tick {@code nanos} into the past. */
    private void rewind(SessionTracker tracker, long nanos) throws ReflectiveOperationException {
        // Reaches the private sessions map, then the player's session and its lastNanos field,
        // which tick measures elapsed time from.
        Field sessions = SessionTracker.class.getDeclaredField("sessions");
        sessions.setAccessible(true);
        Object session = ((Map<?, ?>) sessions.get(tracker)).get(player);
        Field last = session.getClass().getDeclaredField("lastNanos");
        last.setAccessible(true);
        // Subtracting makes the last tick look that many nanoseconds older.
        last.setLong(session, last.getLong(session) - nanos);
    }

    @Test
    void timePlayedCarriesTheSubSecondRemainder() throws ReflectiveOperationException {
        SessionTracker tracker = tracker(true, false);
        tracker.onPlayerJoin(player);
        // 1.6 s after join: the tick records one whole second and keeps the 0.6 s left over.
        rewind(tracker, 1_600_000_000L);
        tracker.tick();
        // Another 0.6 s brings the carry to 1.2 s, so one more second is recorded; without the
        // carry the total would be 1, not 2.
        rewind(tracker, 600_000_000L);
        tracker.tick();
        assertEquals(2, recorded.remove("time_played"));
    }

    @Test
    void distanceIsTheDeltaSinceTheLastTick() {
        SessionTracker tracker = tracker(false, true);
        walkedCm.put(player, 100L);
        // The first reading of 100 only sets the baseline, which is why the total below is 250 and
        // not 350.
        tracker.tick();
        walkedCm.put(player, 350L);
        tracker.tick();
        assertEquals(250, recorded.remove("distance_walked"));
        walkedCm.put(player, 400L);
        tracker.tick();
        // 400 after 350 adds 50, counted from the previous reading rather than the first.
        assertEquals(50, recorded.remove("distance_walked"));
    }

    @Test
    void disabledFlagsRecordNothing() throws ReflectiveOperationException {
        SessionTracker tracker = tracker(false, false);
        walkedCm.put(player, 100L);
        tracker.onPlayerJoin(player);
        // Five seconds played and 800 cm walked, yet with both flags off nothing may be recorded.
        rewind(tracker, 5_000_000_000L);
        walkedCm.put(player, 900L);
        tracker.tick();
        assertTrue(recorded.isEmpty());
    }
}
