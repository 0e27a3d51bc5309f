package net.brivarix.common;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;

import net.brivarix.common.advancements.UnlockBatcher;
import net.brivarix.common.api.ApiClient;
import net.brivarix.common.api.RuntimeSnapshot;
import net.brivarix.common.batch.StatBatcher;
import net.brivarix.common.config.BrivarixConfig;
import net.brivarix.common.platform.PlatformAdapter;
import net.brivarix.common.platform.PluginLogger;
import net.brivarix.common.platform.Scheduler;
import net.brivarix.common.quests.QuestBoard;
import net.brivarix.common.tracking.SessionTracker;

/**
 * Platform-agnostic orchestrator. Owns the {@link ApiClient}, the
 * {@link StatBatcher}, the {@link SessionTracker} and starts two async repeating
 * tasks. The platform-specific plugin entry-class is responsible for instantiating
 * this with a {@link PlatformAdapter} and hooking platform events into the
 * {@code record...} methods.
 *
 * <p>Lifecycle:</p>
 * <ol>
 *   <li>{@link #start()} — kicks off the flush and heartbeat tasks at the configured intervals</li>
 *   <li>Platform-side event listeners call {@code onX(...)} methods on this core</li>
 *   <li>{@link #stop()} — cancels both tasks and emits a final flush synchronously</li>
 * </ol>
 */
public class BrivarixCore {

    private final PlatformAdapter platform;
    private final PluginLogger log;
    private final BrivarixConfig config;
    private final ApiClient api;
    private final StatBatcher batcher;
    private final SessionTracker sessions;
    private final UnlockBatcher unlocks;
    private final HeartbeatCollector heartbeat;

    private Scheduler.Cancellable flushTask;
    private Scheduler.Cancellable heartbeatTask;
    private boolean running;

    public BrivarixCore(PlatformAdapter platform) {
        this.platform = platform;
        this.log = platform.logger();
        this.config = platform.config();
        // ApiClient is built first because the batchers and the heartbeat collector all take it.
        // The StatBatcher must exist before the SessionTracker, which is given it.
        this.api = new ApiClient(config, log);
        this.batcher = new StatBatcher(api, log, config.maxBatchSize());
        this.sessions = new SessionTracker(platform, batcher);
        this.unlocks = new UnlockBatcher(api, log);
        this.heartbeat = new HeartbeatCollector(platform, api);
    }

    /** Exposed so platform-side event listeners can read the enabled-stat flags inline. */
    public BrivarixConfig config() { return config; }

    /**
     * Idempotent. Safe to call multiple times; only the first call wires up tasks.
     */
    public void start() {
        // Repeat calls after a successful start return here, so the tasks are never scheduled
        // twice.
        if (running) return;
        // With no token nothing is scheduled and running stays false, so every recorder and
        // tryUnlock is a no-op. A later call to start() checks the token again.
        if (!config.hasValidToken()) {
            log.warn("Brivarix plugin is installed but no API token is set. "
                + "Get one at https://stats-hub.example/dashboard and set it in config.");
            return;
        }

        long flushMs = config.flushInterval().toMillis();
        // The initial delay equals the period, so the first flush comes one interval after start.
        // For example, a 30 s interval first fires at 30 s, not at 0.
        flushTask = platform.scheduler().repeatAsync(flushMs, flushMs, () -> {
            // Sessions tick before the stat flush, so any deltas tick() records into the batcher
            // go out in this same cycle. If one step throws, the later steps of this cycle are
            // skipped. The error is logged and not rethrown to the scheduler.
            try {
                sessions.tick();
                batcher.flush();
                unlocks.flush();
            } catch (Exception t) {
                log.error("Unexpected error in flush cycle", t);
            }
        });

        long heartbeatMs = config.heartbeatInterval().toMillis();
        heartbeatTask = platform.scheduler().repeatAsync(heartbeatMs, heartbeatMs, () -> {
            try { heartbeat.tick(); }
            catch (Exception t) { log.error("Unexpected error in heartbeat cycle", t); }
        });

        // running is set only after both tasks are scheduled. If scheduling throws, it stays
        // false.
        running = true;
        log.info("Brivarix core started — " + platform.info().kind() + " " +
            platform.info().serverVersion() + " (MC " + platform.info().minecraftVersion() + "), "
            + "flushing every " + config.flushInterval().toSeconds() + "s");
    }

    public void stop() {
        if (!running) return;
        // This is cleared first so that recorders called during shutdown are ignored rather than
        // buffered after the final flush.
        running = false;
        if (flushTask != null) { flushTask.cancel(); flushTask = null; }
        if (heartbeatTask != null) { heartbeatTask.cancel(); heartbeatTask = null; }

        // One final synchronous flush of whatever is still buffered.
        try {
            // This uses the same order as the periodic cycle and runs on the calling thread, after
            // both tasks are cancelled.
            sessions.tick();
            batcher.flush();
            unlocks.flush();
        } catch (Exception t) {
            // Only the message is logged, not the stack trace. Shutdown completes either way.
            log.warn("Error during final flush on shutdown: " + t.getMessage());
        }
        log.info("Brivarix core stopped.");
    }

    /** Manual flush, run on the async scheduler. */
    public void flushNow() {
        // This checks neither running nor the token. Exceptions are not caught here and go to the
        // scheduler.
        platform.scheduler().runAsync(() -> {
            sessions.tick();
            batcher.flush();
            unlocks.flush();
        });
    }

    /**
     * Queue an achievement unlock. Dispatched to the API on the next
     * flush cycle with at-most-once dedup per {@code (player, slug)}.
     *
     * @return {@code true} if the unlock was queued for dispatch,
     *         {@code false} if the core is not running or it was a
     *         duplicate the batcher suppressed.
     */
    public boolean tryUnlock(UUID playerUuid, String username, String slug) {
        if (!running) return false;
        // A null or blank name is never passed to rememberUsername.
        if (username != null && !username.isBlank()) {
            batcher.rememberUsername(playerUuid, username);
        }
        // UnlockBatcher dedupes per (player, slug). A repeat returns false.
        return unlocks.queue(playerUuid, username, slug);
    }

    public boolean isRunning() { return running; }

    public int pendingKeyCount() { return batcher.pendingKeys(); }

    public ApiClient api() { return api; }

    // ---- Event recorders --------------------------------------------------
    // Each records a delta of 1 in the batcher when the matching tracking flag is on.

    public void onBlockPlaced(UUID playerUuid, String username) {
        // Recorders check running before the tracking flag, and each records a delta of exactly 1.
        if (!running || !config.trackBlocks()) return;
        batcher.record(playerUuid, username, "blocks_placed", 1L);
    }

    public void onBlockBroken(UUID playerUuid, String username) {
        if (!running || !config.trackBlocks()) return;
        batcher.record(playerUuid, username, "blocks_broken", 1L);
    }

    public void onMobKilled(UUID killerUuid, String username) {
        if (!running || !config.trackMobs()) return;
        batcher.record(killerUuid, username, "mobs_killed", 1L);
    }

    public void onPlayerDied(UUID playerUuid, String username) {
        if (!running || !config.trackDeaths()) return;
        batcher.record(playerUuid, username, "deaths", 1L);
    }

    public void onPlayerJoin(UUID playerUuid, String username) {
        if (!running) return;
        // No tracking flag gates joins. The name is remembered and the session starts whenever the
        // core runs.
        batcher.rememberUsername(playerUuid, username);
        sessions.onPlayerJoin(playerUuid);
    }

    public void onPlayerQuit(UUID playerUuid) {
        if (!running) return;
        // Ticks before removing the player, so session time up to the quit is recorded while the
        // player is still tracked.
        sessions.tick();
        sessions.onPlayerQuit(playerUuid);
    }

    // ---- Dynamic-event recorders ------------------------------------------

    /**
     * Push an arbitrary delta for the given event type.
     */
    public void recordCustom(UUID playerUuid, String username, String eventType, long delta) {
        if (!running) return;
        // eventType and delta pass through unchecked. Zero or negative deltas reach the batcher as
        // given.
        batcher.record(playerUuid, username, eventType, delta);
    }

    /**
     * Push a batch of (slug → cumulative value) pairs for vanilla stats.
     */
    public void recordStatSnapshot(UUID playerUuid, String username, Map<String, Long> cumulatives) {
        if (!running) return;
        batcher.recordSnapshot(playerUuid, username, cumulatives);
    }

    /**
     * Push a snapshot of server-sourced runtime/data stats.
     */
    public void recordRuntimeSnapshot(UUID playerUuid, String username, RuntimeSnapshot snapshot) {
        if (!running) return;
        batcher.recordRuntime(playerUuid, username, snapshot);
    }

    /**
     * Verify an in-game player using a verification code.
     *
     * <p>The HTTP call is dispatched on the async scheduler.  The caller
     * receives the {@link ApiClient.VerifyResult} via the {@code
     * onComplete} consumer — implementations should be prepared to
     * handle this callback on a non-main thread.  Without a valid token
     * the callback receives {@code TRANSIENT_ERROR} immediately.</p>
     *
     * @param playerUuid      UUID of the in-game player.
     * @param playerName      Minecraft username of that player.
     * @param verificationCode Code entered by the player.
     * @param onComplete      Called with the result; may run off the main thread.
     */
    public void verifyPlayer(UUID playerUuid, String playerName, String verificationCode,
            Consumer<ApiClient.VerifyResult> onComplete) {
        // Only the token is checked, not running. With no token the callback runs on the caller's
        // thread before this method returns.
        if (!config.hasValidToken()) {
            onComplete.accept(ApiClient.VerifyResult.TRANSIENT_ERROR);
            return;
        }
        platform.scheduler().runAsync(() -> {
            ApiClient.VerifyResult result;
            try {
                result = api.verifyPlayer(playerUuid, playerName, verificationCode);
            } catch (Exception e) {
                log.warn("verifyPlayer: " + e.getMessage());
                result = ApiClient.VerifyResult.TRANSIENT_ERROR;
            }
            onComplete.accept(result);
        });
    }

    // ---- Quest board -------------------------------------------------------

    /**
     * Fetch the quest board for an in-game player.  The HTTP call is
     * dispatched on the async scheduler; the {@code onComplete} consumer
     * is called with the result.
     *
     * @param playerUuid   Minecraft UUID of the player.
     * @param includeWeekly Whether to include the weekly quests.
     * @param onComplete   Called with the board on success or
     *                     {@link Optional#empty()} on error; may run on a
     *                     non-main thread.
     */
    public void fetchQuestBoard(UUID playerUuid, boolean includeWeekly,
            Consumer<Optional<QuestBoard>> onComplete) {
        // This checks neither running nor the token. Errors become Optional.empty(), so the
        // callback always gets a value.
        platform.scheduler().runAsync(() -> {
            Optional<QuestBoard> board;
            try {
                board = api.fetchQuestBoard(playerUuid, includeWeekly);
            } catch (Exception e) {
                log.warn("fetchQuestBoard: " + e.getMessage());
                board = Optional.empty();
            }
            onComplete.accept(board);
        });
    }
}
