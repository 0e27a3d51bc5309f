/*
 * Schedules a repeating main-thread Bukkit task that samples every online player and records each
 * sample in BrivarixCore. start and stop test the task field, so a second start is ignored and
 * stop before start does nothing. The interval is read from the config once, at start, so a later
 * change to the config takes effect only after stop and start.
 */
package net.brivarix.paper.listeners;

import net.brivarix.common.BrivarixCore;

import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * Samples every online player with {@link PaperRuntimeSampler} at the configured stats poll
 * interval, on the main thread, and hands each sample to
 * {@link BrivarixCore#recordRuntimeSnapshot}.
 */
public final class PaperRuntimePoller {

    private static final long TICKS_PER_SECOND = 20L;

    private final JavaPlugin plugin;
    private final BrivarixCore core;
    private BukkitTask task;

    public PaperRuntimePoller(JavaPlugin plugin, BrivarixCore core) {
        this.plugin = plugin;
        this.core = core;
    }

    public void start() {
        if (task != null) return;
        // Using the same value for delay and period means the first sample comes one full interval
        // after start.
        this.task = plugin.getServer().getScheduler()
            .runTaskTimer(plugin, this::poll, pollIntervalTicks(), pollIntervalTicks());
    }

    public void stop() {
        if (task != null) {
            task.cancel();
            task = null;
        }
    }

    private void poll() {
        for (Player player : plugin.getServer().getOnlinePlayers()) {
            core.recordRuntimeSnapshot(player.getUniqueId(), player.getName(),
                PaperRuntimeSampler.sample(player));
        }
    }

    private long pollIntervalTicks() {
        // Converts seconds to ticks, with a floor of one tick. A 30-second interval gives 600
        // ticks, while a 500 ms interval truncates to 0 seconds and becomes 1 tick.
        return Math.max(1L, core.config().statsPollInterval().toSeconds() * TICKS_PER_SECOND);
    }
}
