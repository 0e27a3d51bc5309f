/*
 * Adapts the core's millisecond-based Scheduler to Bukkit's asynchronous scheduler by converting
 * each time to 50 ms ticks.
 */
package net.brivarix.paper;

import net.brivarix.common.platform.Scheduler;

import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

/** Bukkit-flavoured {@link Scheduler}. */
final class PaperScheduler implements Scheduler {

    private final JavaPlugin plugin;

    PaperScheduler(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public Cancellable repeatAsync(long initialDelayMs, long periodMs, Runnable task) {
        // Bukkit ticks are 50ms each; anything shorter than one tick is clamped to one tick.
        long delayTicks = Math.max(1L, initialDelayMs / 50L);
        // Integer division rounds down: 1500 ms gives 30 ticks, 120 ms gives 2, and 30 ms is
        // raised to 1.
        long periodTicks = Math.max(1L, periodMs / 50L);
        BukkitTask t = plugin.getServer().getScheduler()
                .runTaskTimerAsynchronously(plugin, task, delayTicks, periodTicks);
        // The returned handle cancels the underlying Bukkit task.
        return t::cancel;
    }

    @Override
    public void runAsync(Runnable task) {
        // Runs the task once, off the main thread, with no delay.
        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, task);
    }
}
