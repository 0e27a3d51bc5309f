package net.brivarix.common;

import java.lang.management.ManagementFactory;
import java.util.Locale;

import net.brivarix.common.api.ApiClient;
import net.brivarix.common.platform.PlatformAdapter;
import net.brivarix.common.platform.PlatformInfo;
import net.brivarix.common.platform.ServerHealth;

/**
 * Samples JVM + player state and sends it as a heartbeat.
 *
 * <p>Telemetry fields (TPS / MSPT / memory / uptime / player list) are gated by
 * the config's {@code telemetryEnabled()} flag. When the gate is off, the
 * corresponding ApiClient.Heartbeat fields are sent as {@code null}.</p>
 */
final class HeartbeatCollector {

    private static final long BYTES_PER_MB = 1024L * 1024L;

    private final PlatformAdapter platform;
    private final ApiClient api;

    HeartbeatCollector(PlatformAdapter platform, ApiClient api) {
        this.platform = platform;
        this.api = api;
    }

    void tick() {
        ServerHealth h = platform.serverHealth();
        PlatformInfo info = platform.info();
        // The flag is read from platform.config() on every tick, not cached.
        boolean telemetry = platform.config().telemetryEnabled();
        // Player counts, Minecraft version, platform kind and plugin version are always sent. The
        // flag itself is sent as the last field.
        api.sendHeartbeat(new ApiClient.Heartbeat(
            h.players().size(),
            h.playersMax(),
            telemetry ? h.tps1m() : null,
            telemetry ? h.tps5m() : null,
            telemetry ? h.tps15m() : null,
            telemetry ? h.mspt() : null,
            telemetry ? uptimeSeconds() : null,
            telemetry ? usedMemoryMb() : null,
            telemetry ? maxMemoryMb() : null,
            info.minecraftVersion(),
            info.kind().name().toLowerCase(Locale.ROOT),
            BuildInfo.version(),
            telemetry ? h.players() : null,
            telemetry
        ));
    }

    private static Long uptimeSeconds() {
        // Whole seconds, truncated: 90,500 ms becomes 90.
        return ManagementFactory.getRuntimeMXBean().getUptime() / 1000L;
    }

    private static Integer usedMemoryMb() {
        Runtime rt = Runtime.getRuntime();
        long used = rt.totalMemory() - rt.freeMemory();
        // Capped before the int cast so a huge value cannot wrap negative. For example,
        // 3,221,225,472 bytes used gives 3072.
        return (int) Math.min(used / BYTES_PER_MB, Integer.MAX_VALUE);
    }

    private static Integer maxMemoryMb() {
        long max = Runtime.getRuntime().maxMemory();
        // maxMemory() returns Long.MAX_VALUE when there is no limit. That case is reported as 0
        // rather than as a huge MB figure.
        if (max == Long.MAX_VALUE) return 0; // "unlimited" sentinel
        return (int) Math.min(max / BYTES_PER_MB, Integer.MAX_VALUE);
    }
}
