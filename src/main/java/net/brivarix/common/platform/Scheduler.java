package net.brivarix.common.platform;

/**
 * Platform-agnostic view of the host's task scheduler.
 */
public interface Scheduler {

    /** Runs {@code task} off the main thread every {@code periodMs}, first after {@code initialDelayMs}. */
    Cancellable repeatAsync(long initialDelayMs, long periodMs, Runnable task);

    /** Runs {@code task} once, off the main thread. */
    void runAsync(Runnable task);

    /** Handle to a scheduled repeating task. */
    @FunctionalInterface
    interface Cancellable {
        void cancel();
    }
}
