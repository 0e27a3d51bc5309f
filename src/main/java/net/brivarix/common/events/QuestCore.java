package net.brivarix.common.events;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

import net.brivarix.common.platform.PluginLogger;
import net.brivarix.common.platform.Scheduler;

/**
 * The quest event bus. Events are queued on the main thread, appended to the durable store by
 * an async task, and sent in batches by another; the manifest is polled and refetched whenever
 * an ingest response names another version.
 */
public final class QuestCore {

  private final EventApiClient api;
  private final Scheduler scheduler;
  private final PluginLogger logger;
  private final CoreConfig config;
  private final DurableStore store;
  private final BatchSender sender;
  /** Guards {@link #store}, which is not thread-safe. */
  private final Object storeLock = new Object();
  private final LinkedBlockingQueue<Event> queue;
  private final List<Scheduler.Cancellable> tasks = new ArrayList<>();

  private volatile Manifest manifest = Manifest.EMPTY;
  private volatile boolean dropWarned;
  private int failures;
  private long retryAtMs;

  public QuestCore(
      EventApiClient api, Scheduler scheduler, PluginLogger logger, Path dataDir, CoreConfig config) {
    this.api = api;
    this.scheduler = scheduler;
    this.logger = logger;
    this.config = config;
    this.store = new DurableStore(dataDir, new EventCodec(), config.segmentMaxEvents(),
        config.segmentMaxAgeMs(), config.storeMaxBytes());
    this.sender = new BatchSender(store, api, config.senderMaxBatch());
    this.queue = new LinkedBlockingQueue<>(config.queueMaxSize());
  }

  public void start() {
    synchronized (storeLock) {
      store.recover();
    }
    repeat("store", config.storeFsyncEveryMs(), config.storeFsyncEveryMs(), this::storeQueued);
    repeat("send", config.senderIntervalMs(), config.senderIntervalMs(), this::sendPending);
    repeat("manifest poll", 0L, config.manifestPollMs(), this::refreshManifest);
  }

  /** Cancels the tasks, stores what is queued and sends for at most the shutdown timeout. */
  public void stop() {
    tasks.forEach(Scheduler.Cancellable::cancel);
    tasks.clear();
    storeQueued();
    long deadline = System.currentTimeMillis() + config.senderShutdownTimeoutMs();
    while (System.currentTimeMillis() < deadline && flushOnce() == BatchSender.Result.SENT) {}
  }

  /** Queues an event for the store; called on the main thread. */
  public void submit(Event event) {
    if (!queue.offer(event) && !dropWarned) {
      dropWarned = true;
      logger.warn("Quest event queue is full (" + config.queueMaxSize() + "); dropping events");
    }
  }

  public Manifest manifest() {
    return manifest;
  }

  private void repeat(String what, long delayMs, long periodMs, Runnable task) {
    tasks.add(scheduler.repeatAsync(delayMs, periodMs, () -> {
      try {
        task.run();
      } catch (RuntimeException e) {
        logger.error("Quest event " + what + " task failed", e);
      }
    }));
  }

  private void storeQueued() {
    List<Event> batch = new ArrayList<>();
    queue.drainTo(batch);
    dropWarned = false;
    synchronized (storeLock) {
      store.append(batch);
    }
  }

  private void sendPending() {
    if (System.currentTimeMillis() < retryAtMs) return;
    BatchSender.Result r;
    do {
      r = flushOnce();
    } while (r == BatchSender.Result.SENT);
    if (r == BatchSender.Result.FAILED) {
      failures++;
      long waitMs = BatchSender.backoffMs(failures, config.retryBaseMs(), config.retryMaxMs());
      retryAtMs = System.currentTimeMillis() + waitMs;
      logger.debug("Quest event send failed (" + failures + " in a row); retrying in " + waitMs + " ms");
    } else {
      failures = 0;
    }
    String version = sender.lastManifestVersion();
    if (!version.isEmpty() && !version.equals(manifest.version())) refreshManifest();
  }

  /** One batch; SENT only when the store shrank, so a response acking nothing ends the loop. */
  private BatchSender.Result flushOnce() {
    synchronized (storeLock) {
      int before = store.pendingCount();
      BatchSender.Result r = sender.flushOnce();
      return r == BatchSender.Result.SENT && store.pendingCount() >= before
          ? BatchSender.Result.EMPTY
          : r;
    }
  }

  private synchronized void refreshManifest() {
    Manifest m = api.fetchManifest(manifest.version());
    if (m != null) {
      manifest = m;
      logger.info("Quest manifest " + m.version() + " loaded");
    }
  }
}
