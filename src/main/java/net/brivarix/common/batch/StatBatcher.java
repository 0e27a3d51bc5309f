package net.brivarix.common.batch;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import net.brivarix.common.api.ApiClient;
import net.brivarix.common.api.RuntimeSnapshot;
import net.brivarix.common.api.StatEvent;
import net.brivarix.common.platform.PluginLogger;

/**
 * Accumulates stat increments in memory and flushes them as aggregated
 * {@link StatEvent}s. Thread-safe. The platform glue calls {@link #record} from
 * game observers; {@link #flush()} is invoked from a scheduled task.
 *
 * <p>Deliberately decoupled from any platform API so the hot path stays cheap
 * and testable.
 */
public class StatBatcher {

    /**
     * Counters keyed by (uuid, eventType) so each player aggregates independently.
     */
    private final Map<Key, AtomicLong> counters = new ConcurrentHashMap<>();

    /** Last-seen usernames — included in flush payloads. */
    private final Map<UUID, String> usernames = new ConcurrentHashMap<>();

    /**
     * Latest level-derived stats per player, drained each flush. A recorded
     * snapshot of a null or empty map clears the pending entry.
     */
    private final Map<UUID, Map<String, Long>> pendingSnapshots = new ConcurrentHashMap<>();

    /**
     * Latest runtime signals per player, drained each flush like events.
     */
    private final Map<UUID, RuntimeSnapshot> pendingRuntime = new ConcurrentHashMap<>();

    private final ApiClient api;
    private final PluginLogger logger;
    private final int maxBatchSize;

    public StatBatcher(ApiClient api, PluginLogger logger, int maxBatchSize) {
        this.api = api;
        this.logger = logger;
        this.maxBatchSize = maxBatchSize;
    }

    /**
     * Records {@code delta} occurrences of {@code eventType} for {@code playerUuid}.
     * Cheap; safe to call on the main server thread. The caller may include the
     * player's current username so the API can name a record it doesn't yet have.
     */
    public void record(UUID playerUuid, String username, String eventType, long delta) {
        // The username is cached before the delta check, so even a zero or negative delta still
        // refreshes the name.
        if (username != null && !username.isBlank()) {
            usernames.put(playerUuid, username);
        }
        // Non-positive deltas are dropped, so a counter never goes down.
        if (delta <= 0) return;
        // compute and the flush cleanup's computeIfPresent are atomic per key, so an increment
        // cannot land on a counter that cleanup has just removed.
        counters.compute(new Key(playerUuid, eventType), (k, v) -> {
            AtomicLong counter = v == null ? new AtomicLong() : v;
            counter.addAndGet(delta);
            return counter;
        });
    }

    /** Records a username sighting without incrementing any counter. */
    public void rememberUsername(UUID playerUuid, String username) {
        if (username != null && !username.isBlank()) {
            usernames.put(playerUuid, username);
        }
    }

    /** Convenience overload when the username is already known. */
    public void record(UUID playerUuid, String eventType, long delta) {
        record(playerUuid, null, eventType, delta);
    }

    /**
     * Records a level-derived snapshot for the player, sent on the next flush;
     * a null or empty map clears the pending entry without flushing.
     */
    public void recordSnapshot(UUID playerUuid, String username, Map<String, Long> stats) {
        if (username != null && !username.isBlank()) {
            usernames.put(playerUuid, username);
        }
        if (stats == null || stats.isEmpty()) {
            pendingSnapshots.remove(playerUuid);
            return;
        }
        // The map is copied, so later changes by the caller don't reach the pending entry. A newer
        // snapshot replaces the older one, and only the latest is sent.
        pendingSnapshots.put(playerUuid, new HashMap<>(stats));
    }

    /**
     * Records a runtime sample for one player. Drained alongside stats and
     * snapshots. Passing {@code null} clears the pending entry without flushing.
     */
    public void recordRuntime(UUID playerUuid, String username, RuntimeSnapshot snapshot) {
        if (username != null && !username.isBlank()) {
            usernames.put(playerUuid, username);
        }
        if (snapshot == null) {
            pendingRuntime.remove(playerUuid);
            return;
        }
        // Replaces any earlier sample, so only the latest per player is sent.
        pendingRuntime.put(playerUuid, snapshot);
    }

    /**
     * Drains the counters, snapshots, and runtime signals and sends them to the API.
     * Splits into chunks of {@code maxBatchSize} events. The snapshot + runtime slices ride
     * along on the first chunk; if there are no events but there are snapshots
     * or runtime signals, a single events-less flush carries them.
     */
    public void flush() {
        // One timestamp for the whole flush. Aggregated events carry the flush time, not the time
        // of each increment.
        long now = Instant.now().getEpochSecond();

        // Drain the counters.
        List<StatEvent> events = new ArrayList<>();
        for (Map.Entry<Key, AtomicLong> e : counters.entrySet()) {
            // getAndSet(0) hands over the count atomically. Increments that arrive after this read
            // stay for the next flush.
            long v = e.getValue().getAndSet(0);
            if (v > 0) {
                events.add(new StatEvent(e.getKey().playerUuid(), e.getKey().eventType(), v, now));
            }
        }
        // Remove zeroed entries so the map doesn't grow with idle players.
        counters.keySet().forEach(k -> counters.computeIfPresent(k, (key, v) -> v.get() == 0 ? null : v));

        // Drain pending snapshots, one per player.
        List<ApiClient.StatSnapshot> snapshots = new ArrayList<>();
        if (!pendingSnapshots.isEmpty()) {
            for (Map.Entry<UUID, Map<String, Long>> e : pendingSnapshots.entrySet()) {
                snapshots.add(new ApiClient.StatSnapshot(e.getKey(), e.getValue()));
                // The two-argument remove deletes only if the value is unchanged. A snapshot
                // recorded during the drain stays for the next flush.
                pendingSnapshots.remove(e.getKey(), e.getValue());
            }
        }

        // Drain runtime signals — same once-per-flush semantics as snapshots.
        List<RuntimeSnapshot> runtime = new ArrayList<>();
        if (!pendingRuntime.isEmpty()) {
            for (Map.Entry<UUID, RuntimeSnapshot> e : pendingRuntime.entrySet()) {
                runtime.add(e.getValue());
                pendingRuntime.remove(e.getKey(), e.getValue());
            }
        }

        // No POST at all when nothing is pending.
        if (events.isEmpty() && snapshots.isEmpty() && runtime.isEmpty()) return;

        // Ride a deduped `players` block on every POST.
        List<ApiClient.PlayerIdentity> players = new ArrayList<>();
        // One seen set spans all three loops, so each player appears once. A player with no cached
        // username is left out of the block.
        Set<UUID> seen = new HashSet<>();
        for (StatEvent e : events) {
            if (seen.add(e.playerUuid())) {
                String name = usernames.get(e.playerUuid());
                if (name != null) players.add(new ApiClient.PlayerIdentity(e.playerUuid(), name));
            }
        }
        for (ApiClient.StatSnapshot s : snapshots) {
            if (seen.add(s.playerUuid())) {
                String name = usernames.get(s.playerUuid());
                if (name != null) {
                    players.add(new ApiClient.PlayerIdentity(s.playerUuid(), name));
                }
            }
        }
        for (RuntimeSnapshot r : runtime) {
            if (seen.add(r.playerUuid())) {
                String name = usernames.get(r.playerUuid());
                if (name != null) {
                    players.add(new ApiClient.PlayerIdentity(r.playerUuid(), name));
                }
            }
        }

        if (events.isEmpty()) {
            // Single POST carrying snapshots and runtime signals only.
            try {
                api.sendBatch(List.of(), players, snapshots, runtime);
            }
            catch (Exception t) {
                logger.error("Unexpected error flushing snapshot-only batch", t);
            }
            return;
        }

        // Needs maxBatchSize >= 1 to advance. For example, 1200 events with a max of 500 go out as
        // chunks of 500, 500 and 200.
        for (int i = 0; i < events.size(); i += maxBatchSize) {
            List<StatEvent> chunk = events.subList(i, Math.min(i + maxBatchSize, events.size()));
            // Snapshots + runtime ride on the first chunk only.
            List<ApiClient.StatSnapshot> chunkSnapshots = (i == 0) ? snapshots : List.of();
            List<RuntimeSnapshot> chunkRuntime = (i == 0) ? runtime : List.of();
            try {
                // The players block goes on every chunk. If a chunk fails, its drained counts are
                // not restored to the counters.
                api.sendBatch(chunk, players, chunkSnapshots, chunkRuntime);
            }
            catch (Exception t) {
                // Guards the flush loop so one bad chunk can't kill the scheduler.
                logger.error("Unexpected error flushing stat batch", t);
            }
        }
    }

    /** Approximate pending counter count. For diagnostics. */
    public int pendingKeys() {
        // Counts (player, type) keys, not summed increments.
        return counters.size();
    }

    /** Drops the cached username. Call on player disconnect. */
    public void forgetUsername(UUID playerUuid) {
        // Until the next sighting, later flushes leave this player out of the players block.
        usernames.remove(playerUuid);
    }

    /**
     * Record equality on both fields lets this serve as a map key.
     */
    private record Key(UUID playerUuid, String eventType) {}
}
