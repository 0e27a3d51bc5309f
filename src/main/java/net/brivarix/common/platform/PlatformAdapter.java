package net.brivarix.common.platform;

import java.util.Set;
import java.util.UUID;

import net.brivarix.common.config.BrivarixConfig;

/**
 * What the platform-agnostic core needs from the host server: its identity,
 * logger, scheduler, config, and a few reads of player and server state.
 */
public interface PlatformAdapter {

    PlatformInfo info();

    PluginLogger logger();

    Scheduler scheduler();

    BrivarixConfig config();

    /** UUIDs of the players online right now. */
    Set<UUID> onlinePlayerUuids();

    /** Total centimetres the player has walked, or {@code -1} when not online. */
    long distanceWalkedCm(UUID playerUuid);

    /** Current player counts, TPS, MSPT and pings. */
    ServerHealth serverHealth();
}
