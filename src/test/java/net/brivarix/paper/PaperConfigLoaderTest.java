/*
 * Checks that PaperConfigLoader maps YAML into a BrivarixConfig. The tests cover missing keys
 * falling back to defaults, every key being read, and numbers below 1 being clamped.
 */
package net.brivarix.paper;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.time.Duration;

import net.brivarix.common.config.BrivarixConfig;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

class PaperConfigLoaderTest {

    /**
     * Parses the text in memory, so no file is involved.
     */
    private static BrivarixConfig load(String yaml) throws InvalidConfigurationException {
        YamlConfiguration config = new YamlConfiguration();
        config.loadFromString(yaml);
        return PaperConfigLoader.load(config);
    }

    private static BrivarixConfig expected(String url, String token, int flush, int maxBatch,
                                           boolean flags, int heartbeat, int poll) {
        // One boolean fills the five tracking switches and one later slot, and its negation fills
        // the other two. That lets both the all-default case (true) and the all-overridden case
        // (false) fit one call.
        return new BrivarixConfig(url, token, Duration.ofSeconds(flush), maxBatch,
                flags, flags, flags, flags, flags, !flags,
                Duration.ofSeconds(heartbeat), Duration.ofSeconds(poll), flags, !flags);
    }

    @Test
    void missingKeysTakeTheDefaults() throws InvalidConfigurationException {
        // Empty YAML gives flush 30, batch 500, heartbeat 10, poll 5 and a blank token.
        assertEquals(expected("https://api.stats-portal.example", "", 30, 500, true, 10, 5), load(""));
    }

    @Test
    void everyKeyIsRead() throws InvalidConfigurationException {
        assertEquals(expected("http://127.0.0.1:8080", "tok", 45, 100, false, 20, 7), load("""
                api: {url: 'http://127.0.0.1:8080', token: tok, flush_interval: 45,
                      max_batch_size: 100, heartbeat_interval: 20, stats_poll_interval: 7}
                tracking: {blocks: false, mobs: false, deaths: false, time_played: false, distance: false}
                feedback: {announce_achievements: false}
                telemetry: {enabled: true}
                debug: true
                """));
    }

    @Test
    void subMinimumValuesAreClamped() throws InvalidConfigurationException {
        // Zero and -5 both become 1 for all four numbers, while url and token keep their defaults.
        assertEquals(expected("https://api.stats-portal.example", "", 1, 1, true, 1, 1), load("""
                api: {flush_interval: 0, max_batch_size: 0, heartbeat_interval: -5, stats_poll_interval: 0}
                """));
    }
}
