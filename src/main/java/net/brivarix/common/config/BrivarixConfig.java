package net.brivarix.common.config;

import java.time.Duration;

/**
 * Immutable view of the agent configuration. Loaded once at startup and passed
 * to the API client, batcher, and event hooks. Per-platform glue is responsible
 * for filling in the record from the platform's config file.
 */
public record BrivarixConfig(
    /** Base URL of the API. */
    String apiBaseUrl,
    /** API token. */
    String apiToken,
    /** How often the batcher flushes accumulated stats. */
    Duration flushInterval,
    /** Maximum events sent per POST. */
    int maxBatchSize,
    /** Feature gates for individual tracking subsystems. */
    boolean trackBlocks,
    boolean trackMobs,
    boolean trackDeaths,
    boolean trackTimePlayed,
    boolean trackDistance,
    /** Verbose log of every event the batcher records. */
    boolean debugLogging,
    /** Cadence for the active-player heartbeat. */
    Duration heartbeatInterval,
    /** Cadence for polling player stats. */
    Duration statsPollInterval,
    /**
     * Whether the agent broadcasts an in-game chat line when a player unlocks
     * an achievement. Operator opt-in; default true.
     */
    boolean announceAchievements,
    /**
     * Operator opt-in for the performance-telemetry pipeline. Off by default.
     */
    boolean telemetryEnabled
) {
    /**
     * apiToken is not validated here, so a config can load without a token; hasValidToken reports
     * that separately. Null, zero and negative intervals are all rejected.
     */
    public BrivarixConfig {
        if (apiBaseUrl == null || apiBaseUrl.isBlank()) throw new IllegalArgumentException("api.url must not be blank");
        if (flushInterval == null || flushInterval.isNegative() || flushInterval.isZero()) {
            throw new IllegalArgumentException("api.flush_interval must be positive");
        }
        // A batch size of at least 1 keeps the batcher's chunk loop advancing.
        if (maxBatchSize < 1) throw new IllegalArgumentException("api.max_batch_size must be >= 1");
        if (heartbeatInterval == null || heartbeatInterval.isNegative() || heartbeatInterval.isZero()) {
            throw new IllegalArgumentException("api.heartbeat_interval must be positive");
        }
        if (statsPollInterval == null || statsPollInterval.isNegative() || statsPollInterval.isZero()) {
            throw new IllegalArgumentException("api.stats_poll_interval must be positive");
        }
    }

    /** Sensible defaults for unit tests and first-run config generation. */
    public static BrivarixConfig defaults(String apiToken) {
        // Flushes every 30s with up to 500 events per POST. All trackers are on and debug is off.
        // Heartbeat is 10s and stats poll 5s. Announcements are on, telemetry off.
        return new BrivarixConfig(
            "https://api.mcstats.example",
            apiToken,
            Duration.ofSeconds(30),
            500,
            true,
            true,
            true,
            true,
            true,
            false,
            Duration.ofSeconds(10),
            Duration.ofSeconds(5),
            true,
            false
        );
    }

    public boolean hasValidToken() {
        return apiToken != null && !apiToken.isBlank();
    }
}
