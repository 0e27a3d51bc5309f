/*
 * Maps the plugin's YAML configuration onto a BrivarixConfig, using built-in defaults for any key
 * that is absent. The three interval settings go through clampInterval, which raises anything
 * below one second to one second and logs a warning. The batch size is floored at 1 without a
 * warning. The tracking toggles and achievement announcements default to on, and debug and
 * telemetry default to off.
 */
package net.brivarix.paper;

import java.time.Duration;
import java.util.logging.Logger;

import net.brivarix.common.config.BrivarixConfig;

import org.bukkit.configuration.file.FileConfiguration;

/**
 * Reads {@code config.yml} into a {@link BrivarixConfig},
 * substituting defaults for any missing key.
 */
final class PaperConfigLoader {

    /**
     * The logger is static and named because load is static and receives only the YAML, not the
     * plugin.
     */
    private static final Logger LOG = Logger.getLogger("Brivarix");

    private PaperConfigLoader() {}

    static BrivarixConfig load(FileConfiguration yaml) {
        String url = yaml.getString("api.url", "https://api.stats-portal.example");
        String token = yaml.getString("api.token", "");
        // Intervals are whole seconds here and are turned into Durations only after clamping.
        int flushSeconds = yaml.getInt("api.flush_interval", 30);
        // This value is later floored at 1, so 0 or -5 becomes 1.
        int maxBatch = yaml.getInt("api.max_batch_size", 500);
        int heartbeatSeconds = yaml.getInt("api.heartbeat_interval", 10);
        int statsPollSeconds = yaml.getInt("api.stats_poll_interval", 5);

        return new BrivarixConfig(
                url,
                token,
                Duration.ofSeconds(clampInterval("api.flush_interval", flushSeconds)),
                Math.max(1, maxBatch),
                yaml.getBoolean("tracking.blocks", true),
                yaml.getBoolean("tracking.mobs", true),
                yaml.getBoolean("tracking.deaths", true),
                yaml.getBoolean("tracking.time_played", true),
                yaml.getBoolean("tracking.distance", true),
                yaml.getBoolean("debug", false),
                Duration.ofSeconds(clampInterval("api.heartbeat_interval", heartbeatSeconds)),
                Duration.ofSeconds(clampInterval("api.stats_poll_interval", statsPollSeconds)),
                yaml.getBoolean("feedback.announce_achievements", true),
                yaml.getBoolean("telemetry.enabled", false));
    }

    /** Smallest accepted interval, in seconds. */
    private static final int MIN_INTERVAL_SECONDS = 1;

    /** Clamps a sub-minimum interval instead of refusing the config: one `api.*` typo
     *  should warn, not take the whole plugin offline. */
    private static int clampInterval(String key, int configured) {
        // For example, api.flush_interval set to 0 logs a warning and yields 1, while 30 is
        // returned unchanged.
        if (configured < MIN_INTERVAL_SECONDS) {
            LOG.warning(key + "=" + configured
                    + " is below the " + MIN_INTERVAL_SECONDS + "s minimum — using "
                    + MIN_INTERVAL_SECONDS + "s.");
            return MIN_INTERVAL_SECONDS;
        }
        return configured;
    }
}
