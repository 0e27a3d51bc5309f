package net.brivarix.common.platform;

import java.util.List;
import java.util.UUID;

/**
 * A sample of the server's health for the heartbeat. TPS and MSPT values
 * are {@code null} when the platform doesn't report them.
 */
public record ServerHealth(
    int playersMax,
    Double tps1m,
    Double tps5m,
    Double tps15m,
    Double mspt,
    List<PlayerPing> players
) {
    /** One online player and their latency. */
    public record PlayerPing(UUID uuid, String name, int pingMs) {}
}
