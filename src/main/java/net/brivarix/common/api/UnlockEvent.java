package net.brivarix.common.api;

import java.time.Instant;
import java.util.UUID;

/**
 * A single newly-earned achievement. Immutable; the caller assigns an
 * epoch-second timestamp (UTC) at detection time.
 */
public record UnlockEvent(
    UUID playerUuid,
    String username,
    String slug,
    long timestamp
) {
    /**
     * Username is not checked here, so the canonical constructor accepts null. Only now() turns a
     * null username into an empty string.
     */
    public UnlockEvent {
        if (playerUuid == null) throw new IllegalArgumentException("playerUuid");
        if (slug == null || slug.isBlank()) throw new IllegalArgumentException("slug");
    }

    public static UnlockEvent now(UUID playerUuid, String username, String slug) {
        return new UnlockEvent(playerUuid, username == null ? "" : username, slug, Instant.now().getEpochSecond());
    }
}
