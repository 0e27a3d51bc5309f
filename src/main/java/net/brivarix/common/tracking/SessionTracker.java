package net.brivarix.common.tracking;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.brivarix.common.batch.StatBatcher;
import net.brivarix.common.config.BrivarixConfig;
import net.brivarix.common.platform.PlatformAdapter;

/**
 * Turns online sessions into {@code time_played} (seconds) and
 * {@code distance_walked} (centimetres) increments on each {@link #tick()}.
 * Thread-safe: joins and quits come from the main thread, ticks from the
 * flush task.
 */
public final class SessionTracker {

    private static final long NANOS_PER_SECOND = 1_000_000_000L;

    private final PlatformAdapter platform;
    private final StatBatcher batcher;
    private final Map<UUID, Session> sessions = new HashMap<>();

    public SessionTracker(PlatformAdapter platform, StatBatcher batcher) {
        this.platform = platform;
        this.batcher = batcher;
    }

    /** Starts tracking a player who just joined. */
    public synchronized void onPlayerJoin(UUID playerUuid) {
        sessions.put(playerUuid, start(playerUuid, System.nanoTime()));
    }

    /** Stops tracking a player; call {@link #tick()} first to count their last stretch. */
    public synchronized void onPlayerQuit(UUID playerUuid) {
        sessions.remove(playerUuid);
    }

    /**
     * Records what every tracked player played and walked since the last
     * tick. Online players not tracked yet (e.g. after a reload) start
     * being tracked here.
     */
    public synchronized void tick() {
        long now = System.nanoTime();
        for (UUID uuid : platform.onlinePlayerUuids()) {
            sessions.computeIfAbsent(uuid, u -> start(u, now));
        }
        BrivarixConfig config = platform.config();
        for (Map.Entry<UUID, Session> e : sessions.entrySet()) {
            UUID uuid = e.getKey();
            Session s = e.getValue();
            long seconds = (now - s.lastNanos) / NANOS_PER_SECOND;
            s.lastNanos += seconds * NANOS_PER_SECOND;    // carry the remainder
            if (config.trackTimePlayed()) batcher.record(uuid, "time_played", seconds);
            if (config.trackDistance()) {
                long cm = platform.distanceWalkedCm(uuid);
                if (cm < 0) continue;                     // not online
                if (s.lastCm >= 0) batcher.record(uuid, "distance_walked", cm - s.lastCm);
                s.lastCm = cm;
            }
        }
    }

    private Session start(UUID playerUuid, long now) {
        Session s = new Session();
        s.lastNanos = now;
        s.lastCm = platform.distanceWalkedCm(playerUuid);
        return s;
    }

    /** Where a player's session stood at the last tick. */
    private static final class Session {
        long lastNanos;
        long lastCm;
    }
}
