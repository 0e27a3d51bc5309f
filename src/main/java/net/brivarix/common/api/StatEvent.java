package net.brivarix.common.api;

import java.time.Instant;
import java.util.UUID;

/**
 * A single recorded stat increment ready to POST to the API. Immutable; the
 * caller assigns an epoch-second timestamp (UTC) at record time.
 */
public record StatEvent(
    UUID playerUuid,
    String eventType,
    long value,
    long timestamp
) {
    /**
     * Timestamp is not checked, so zero or negative epoch seconds pass. Value must be at least 1,
     * so a zero-count increment can never be built.
     */
    public StatEvent {
        if (playerUuid == null) throw new IllegalArgumentException("playerUuid");
        if (eventType == null || eventType.isBlank()) throw new IllegalArgumentException("eventType");
        if (value < 1) throw new IllegalArgumentException("value must be >= 1");
    }

    public static StatEvent now(UUID playerUuid, String eventType, long value) {
        return new StatEvent(playerUuid, eventType, value, Instant.now().getEpochSecond());
    }
}
