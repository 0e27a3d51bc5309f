package net.brivarix.common.advancements;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.brivarix.common.api.ApiClient;
import net.brivarix.common.api.UnlockEvent;
import net.brivarix.common.platform.PluginLogger;

/**
 * Coalesces advancement-unlock events into periodic batches dispatched
 * to the ingest API, with two platform-agnostic invariants:
 *
 * <ol>
 *   <li><b>At-most-once dispatch per (player, slug)</b>.
 *       The first call to {@link #queue(UUID, String, String)} for a given
 *       pair returns {@code true} and enqueues; later calls return
 *       {@code false} immediately without touching the queue, unless the
 *       pair was dropped after exhausting its retries.</li>
 *
 *   <li><b>Bounded retry</b>: {@link #MAX_ATTEMPTS} per entry. After
 *       that the entry is dropped and counted in a warning. On a failed
 *       send the entries are re-enqueued at the back of the queue for
 *       the next flush cycle.</li>
 * </ol>
 *
 * <p>Symmetric in shape to {@link net.brivarix.common.batch.StatBatcher}
 * &mdash; the two are flushed in the same async flush cycle.</p>
 */
public class UnlockBatcher {

    /** Per-entry retry ceiling. After this many failed dispatches we drop. */
    static final int MAX_ATTEMPTS = 10;

    private final ApiClient api;
    private final PluginLogger logger;
    /**
     * Attempts are kept in FIFO order. Entries requeued after a failed send go behind anything
     * queued since.
     */
    private final ConcurrentLinkedQueue<Attempt> pending = new ConcurrentLinkedQueue<>();

    /**
     * (player, slug) pairs we've already enqueued. Backed by a
     * ConcurrentHashMap so the dedupe check is a single atomic
     * putIfAbsent.
     */
    private final Map<String, Boolean> alreadySent = new ConcurrentHashMap<>();

    public UnlockBatcher(ApiClient api, PluginLogger logger) {
        this.api = api;
        this.logger = logger;
    }

    /** Pairs an {@link UnlockEvent} with the number of attempts so far. */
    private record Attempt(UnlockEvent event, int attempts) {
        /**
         * Returns a new record, so the original Attempt is never changed.
         */
        Attempt retried() { return new Attempt(event, attempts + 1); }
    }

    private static String key(UUID playerUuid, String slug) {
        return playerUuid + "|" + slug;
    }

    /**
     * Enqueue an unlock for dispatch on the next flush cycle.
     *
     * @return {@code true} if the (player, slug) pair was not already
     *         tracked and the event was queued; {@code false} if the
     *         pair was already handled.
     */
    public boolean queue(UUID playerUuid, String username, String slug) {
        // putIfAbsent claims the pair atomically, so concurrent calls enqueue at most one event.
        // The entry stays after a successful send, so this instance never queues the pair again.
        if (alreadySent.putIfAbsent(key(playerUuid, slug), Boolean.TRUE) != null) {
            return false;
        }
        pending.add(new Attempt(UnlockEvent.now(playerUuid, username, slug), 0));
        return true;
    }

    /**
     * Drain pending unlocks and dispatch them as a single batch.
     */
    public void flush() {
        if (pending.isEmpty()) return;

        // Everything queued at drain time goes into one request, with no size limit.
        List<Attempt> batch = new ArrayList<>();
        Attempt a;
        while ((a = pending.poll()) != null) batch.add(a);
        // Another thread can drain the queue between the isEmpty check and the poll loop, so the
        // batch can still be empty here.
        if (batch.isEmpty()) return;

        List<UnlockEvent> events = new ArrayList<>(batch.size());
        for (Attempt at : batch) events.add(at.event());

        boolean ok;
        try {
            ok = api.sendUnlocks(events);
        } catch (Exception t) {
            // Unexpected throw — treat it as a failed send so the retry
            // budget still bounds us and the queue can't wedge.
            logger.error("Unexpected error flushing unlock batch; will retry", t);
            // A throw counts as a failed send and uses the same retry budget.
            ok = false;
        }

        // On success the pairs stay in alreadySent, so a later queue() for them returns false.
        if (ok) {
            // Nothing to do — the alreadySent map already prevents
            // re-queuing the same (player, slug).
            return;
        }

        // Failure — re-enqueue with attempts incremented.
        requeue(batch);
    }

    private void requeue(List<Attempt> batch) {
        int dropped = 0;
        for (Attempt at : batch) {
            Attempt next = at.retried();
            // attempts starts at 0 and is incremented before this check, so an entry is sent at
            // most MAX_ATTEMPTS times. The 10th failure makes it 10 and drops it, and its pair is
            // released so queue() accepts it again.
            if (next.attempts() >= MAX_ATTEMPTS) {
                // Give up and forget the pair so a later queue(...)
                // call can enqueue it again.
                alreadySent.remove(key(at.event().playerUuid(), at.event().slug()));
                dropped++;
                continue;
            }
            // Requeued entries are sent together with any newly queued ones on the next flush.
            pending.add(next);
        }
        if (dropped > 0) {
            logger.warn("Dropped " + dropped + " advancement unlock(s) after "
                + MAX_ATTEMPTS + " failed send attempts.");
        }
    }

    /** Number of unlocks queued to be dispatched on the next flush. */
    public int pendingCount() { return pending.size(); }
}
