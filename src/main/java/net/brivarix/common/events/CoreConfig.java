/*
 * Holds the events core's timing, batch, queue and storage limits, with a defaults factory and a
 * copy that overrides only the sender interval.
 */
package net.brivarix.common.events;

/** The events-core tunables. Distinct from BrivarixConfig. */
public record CoreConfig(
    long senderIntervalMs,
    int senderMaxBatch,
    long senderShutdownTimeoutMs,
    long retryBaseMs,
    long retryMaxMs,
    int queueMaxSize,
    int segmentMaxEvents,
    long segmentMaxAgeMs,
    long storeFsyncEveryMs,
    long storeMaxBytes,
    long manifestPollMs) {

  public static CoreConfig defaults() {
    // 256L << 20 is 268,435,456 bytes (256 MiB), the store's byte budget.
    return new CoreConfig(
        60_000L, 500, 5_000L, 2_000L, 120_000L, 10_000, 2_000, 60_000L, 1_000L, 256L << 20, 300_000L);
  }

  /** Override the POST cadence, clamped to the 5s floor so it never hammers the API. */
  public static CoreConfig withSenderIntervalMs(long senderIntervalMs) {
    CoreConfig d = defaults();
    // Values below 5000 ms are raised to it, so 1000 becomes 5000 while 60000 stays.
    long interval = Math.max(5_000L, senderIntervalMs);
    return new CoreConfig(
        interval,
        d.senderMaxBatch(),
        d.senderShutdownTimeoutMs(),
        d.retryBaseMs(),
        d.retryMaxMs(),
        d.queueMaxSize(),
        d.segmentMaxEvents(),
        d.segmentMaxAgeMs(),
        d.storeFsyncEveryMs(),
        d.storeMaxBytes(),
        d.manifestPollMs());
  }
}
