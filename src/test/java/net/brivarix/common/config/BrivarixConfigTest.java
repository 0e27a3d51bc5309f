/*
 * Checks that the config constructor rejects a blank URL and zero or negative settings with
 * IllegalArgumentException.
 */
package net.brivarix.common.config;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.time.Duration;

import org.junit.jupiter.api.Test;

class BrivarixConfigTest {

    /**
     * Varies only the URL, the first duration, the batch limit and the two later durations; the
     * token and every flag stay fixed.
     */
    private static BrivarixConfig config(String url, Duration flush, int maxBatch, Duration heartbeat, Duration poll) {
        return new BrivarixConfig(url, "t", flush, maxBatch,
                true, true, true, true, true, false, heartbeat, poll, true, false);
    }

    @Test
    void rejectsABlankUrlAndNonPositiveSettings() {
        Duration s = Duration.ofSeconds(1);
        // Baseline with the smallest values used here, one second and a batch of one, which must
        // be accepted.
        assertDoesNotThrow(() -> config("http://127.0.0.1", s, 1, s, s));
        assertThrows(IllegalArgumentException.class, () -> config(" ", s, 1, s, s));
        assertThrows(IllegalArgumentException.class, () -> config("http://127.0.0.1", Duration.ZERO, 1, s, s));
        assertThrows(IllegalArgumentException.class, () -> config("http://127.0.0.1", s, 0, s, s));
        // The heartbeat duration is rejected when negative; the flush and poll durations are
        // rejected when zero.
        assertThrows(IllegalArgumentException.class, () -> config("http://127.0.0.1", s, 1, s.negated(), s));
        assertThrows(IllegalArgumentException.class, () -> config("http://127.0.0.1", s, 1, s, Duration.ZERO));
    }
}
