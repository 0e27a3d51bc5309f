package net.brivarix.common.events;

import java.util.List;

/** Drains the store in batches. Ack only on a confirmed POST; no ack on failure keeps the replay window. */
public final class BatchSender {

  public enum Result {
    EMPTY,
    SENT,
    FAILED
  }

  private final DurableStore store;
  private final EventApiClient api;
  private final int maxBatch;
  private volatile String manifestVersion = "";

  public BatchSender(DurableStore store, EventApiClient api, int maxBatch) {
    this.store = store;
    this.api = api;
    this.maxBatch = maxBatch;
  }

  public Result flushOnce() {
    List<Event> batch = store.readBatch(maxBatch);
    if (batch.isEmpty()) return Result.EMPTY;
    EventApiClient.IngestResponse resp;
    try {
      resp = api.ingest(new EventApiClient.IngestBatch(batch));
    } catch (RuntimeException e) {
      return Result.FAILED;
    }
    if (resp == null) return Result.FAILED;
    // A null or empty version keeps the last known one.
    if (resp.manifestVersion() != null && !resp.manifestVersion().isEmpty()) {
      manifestVersion = resp.manifestVersion();
    }
    // Only ids the server lists are acked; the rest are read again on the next flush.
    if (resp.ackedEventIds() != null && !resp.ackedEventIds().isEmpty()) {
      store.ack(resp.ackedEventIds());
    }
    return Result.SENT;
  }

  public String lastManifestVersion() {
    return manifestVersion;
  }

  /** Exponential backoff with a cap: base, 2*base, 4*base, ... clamped to max. */
  public static long backoffMs(int attempt, long baseMs, long maxMs) {
    if (attempt <= 0) return baseMs;
    long delay = baseMs;
    // With base 2000 and max 120000, attempt 3 gives 16000. Attempt 6 gives 128000, which is
    // clamped to 120000.
    for (int i = 0; i < attempt && delay < maxMs; i++) delay <<= 1; // 2^attempt growth, short-circuits at the cap
    return Math.min(delay, maxMs);
  }
}
