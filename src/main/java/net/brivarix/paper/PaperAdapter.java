/*
 * Supplies the platform-independent core with Paper/Bukkit data: platform kind and versions,
 * online player UUIDs, walked distance summed from movement statistics, and server health built
 * from TPS and player pings. The scheduler, logger and platform info are built once in the
 * constructor, and the accessors return those same objects. The nested logger adapter routes
 * messages to the plugin's java.util.logging logger and emits debug lines only when debug logging
 * is enabled in the config.
 */
package net.brivarix.paper;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import net.brivarix.common.config.BrivarixConfig;
import net.brivarix.common.platform.PlatformAdapter;
import net.brivarix.common.platform.PlatformInfo;
import net.brivarix.common.platform.PluginLogger;
import net.brivarix.common.platform.Scheduler;
import net.brivarix.common.platform.ServerHealth;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.Statistic;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Paper-flavoured {@link PlatformAdapter}. Owns the {@link JavaPlugin}, the
 * {@link PaperScheduler}, the Bukkit-logger adapter, and the
 * {@link BrivarixConfig} sourced from {@code config.yml}.
 */
public final class PaperAdapter implements PlatformAdapter {

    private final JavaPlugin plugin;
    private final BrivarixConfig config;
    private final PaperScheduler scheduler;
    private final PluginLogger logger;
    private final PlatformInfo info;

    public PaperAdapter(JavaPlugin plugin, BrivarixConfig config) {
        this.plugin = plugin;
        this.config = config;
        this.scheduler = new PaperScheduler(plugin);
        this.logger = new BukkitLoggerAdapter(plugin, config.debugLogging());
        // Server and Minecraft version strings are read once here, so they stay fixed for this
        // adapter's lifetime.
        this.info = new PlatformInfo(
                detectKind(),
                plugin.getServer().getVersion(),
                plugin.getServer().getMinecraftVersion());
    }

    private static PlatformInfo.Kind detectKind() {
        // The global server name is lowercased, so the checks below are case-insensitive.
        String name = Bukkit.getName().toLowerCase();
        // Paper is tested before Spigot, so a name containing both words yields PAPER, and a name
        // containing neither, such as CraftBukkit, falls through to BUKKIT.
        if (name.contains("paper")) return PlatformInfo.Kind.PAPER;
        if (name.contains("spigot")) return PlatformInfo.Kind.SPIGOT;
        return PlatformInfo.Kind.BUKKIT;
    }

    @Override
    public PlatformInfo info() {
        return info;
    }

    @Override
    public PluginLogger logger() {
        return logger;
    }

    @Override
    public Scheduler scheduler() {
        return scheduler;
    }

    @Override
    public BrivarixConfig config() {
        return config;
    }

    @Override
    public Set<UUID> onlinePlayerUuids() {
        // Collects the UUIDs into an unmodifiable set, so later joins or quits do not change what
        // a caller already holds.
        return plugin.getServer().getOnlinePlayers().stream()
                .map(OfflinePlayer::getUniqueId)
                .collect(Collectors.toUnmodifiableSet());
    }

    @Override
    public long distanceWalkedCm(UUID playerUuid) {
        // Players who are not online return -1, which callers can tell apart from a real total of
        // 0.
        Player p = plugin.getServer().getPlayer(playerUuid);
        if (p == null) return -1L;
        // Adds six movement statistics in centimetres, e.g. walk 1200 + sprint 300 + swim 50, with
        // the other three at 0, gives 1550.
        long total = 0L;
        for (Statistic s : new Statistic[] {
                Statistic.WALK_ONE_CM,
                Statistic.SPRINT_ONE_CM,
                Statistic.SWIM_ONE_CM,
                Statistic.WALK_UNDER_WATER_ONE_CM,
                Statistic.WALK_ON_WATER_ONE_CM,
                Statistic.CROUCH_ONE_CM,
        }) {
            // A statistic this server rejects adds nothing, so the remaining ones still count.
            try {
                total += p.getStatistic(s);
            } catch (IllegalArgumentException ignored) {
                // Statistic not available on this Minecraft version — skip it.
            }
        }
        return total;
    }

    @Override
    public ServerHealth serverHealth() {
        Server srv = plugin.getServer();
        double[] tps = srv.getTPS();
        List<ServerHealth.PlayerPing> players = new ArrayList<>();
        for (Player p : srv.getOnlinePlayers()) {
            // A negative ping is floored at 0.
            players.add(new ServerHealth.PlayerPing(
                    p.getUniqueId(), p.getName(), Math.max(0, p.getPing())));
        }
        // The first three getTPS entries fill the three TPS fields in order, and any missing entry
        // becomes null rather than causing an index error.
        return new ServerHealth(
                srv.getMaxPlayers(),
                tps.length > 0 ? clampTps(tps[0]) : null,
                tps.length > 1 ? clampTps(tps[1]) : null,
                tps.length > 2 ? clampTps(tps[2]) : null,
                srv.getAverageTickTime(),
                players);
    }

    /** Caps a reported TPS value at 20.0. */
    private static Double clampTps(double tps) {
        // Only the upper bound is capped, e.g. 20.03 becomes 20.0, while 17.5 passes through
        // unchanged.
        return Math.min(20.0, tps);
    }

    /** Adapts Bukkit's {@link Logger} to the platform-agnostic {@link PluginLogger}. */
    static final class BukkitLoggerAdapter implements PluginLogger {
        private final Logger jul;
        private final boolean debugEnabled;

        BukkitLoggerAdapter(JavaPlugin plugin, boolean debugEnabled) {
            this.jul = plugin.getLogger();
            this.debugEnabled = debugEnabled;
        }

        @Override
        public void info(String message) {
            jul.info(message);
        }

        @Override
        public void warn(String message) {
            jul.warning(message);
        }

        @Override
        public void warn(String message, Throwable error) {
            jul.log(Level.WARNING, message, error);
        }

        @Override
        public void error(String message, Throwable error) {
            jul.log(Level.SEVERE, message, error);
        }

        @Override
        public void debug(String message) {
            // When debugEnabled is false, the message is dropped; when it is true, it is written
            // at INFO level with a "[debug]" prefix.
            if (debugEnabled) jul.info("[debug] " + message);
        }
    }
}
