/*
 * Exercises the unlock batcher's duplicate guard and its retry limit. JUnit builds a fresh
 * instance per test, so sent, failing and the batcher start empty. The API fake copies every batch
 * into sent and, while failing is set, throws on the first send and returns false after that. A
 * player and slug pair stays blocked from queueing while pending and after a send, and is freed
 * only once MAX_ATTEMPTS failed sends drop it.
 */
package net.brivarix.common.advancements;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.brivarix.common.RecordingLogger;
import net.brivarix.common.api.ApiClient;
import net.brivarix.common.api.UnlockEvent;
import net.brivarix.common.config.BrivarixConfig;

import org.junit.jupiter.api.Test;

class UnlockBatcherTest {

    private final RecordingLogger log = new RecordingLogger();
    private final List<List<UnlockEvent>> sent = new ArrayList<>();
    /**
     * Read by the API fake on each send, so setting it inside a test changes the outcome of later
     * flushes.
     */
    private boolean failing;

    private final UnlockBatcher batcher = new UnlockBatcher(
            new ApiClient(BrivarixConfig.defaults("t"), log) {
                @Override
                public boolean sendUnlocks(List<UnlockEvent> unlocks) {
                    // The copy keeps the recorded batch fixed whatever the batcher later does with
                    // the list it passed.
                    sent.add(List.copyOf(unlocks));
                    // Only the first call throws, so a thrown send and a false return are both
                    // covered as failed attempts.
                    if (failing && sent.size() == 1) throw new IllegalStateException("boom");
                    return !failing;
                }
            }, log);

    private final UUID player = UUID.randomUUID();

    @Test
    void queuesEachPlayerAndSlugOnce() {
        assertTrue(batcher.queue(player, "steve", "mine_diamond"));
        // The same player and slug again is refused; a new slug, or a new player with the same
        // slug, is accepted.
        assertFalse(batcher.queue(player, "steve", "mine_diamond"));
        assertTrue(batcher.queue(player, "steve", "kill_dragon"));
        assertTrue(batcher.queue(UUID.randomUUID(), "alex", "mine_diamond"));
        batcher.flush();
        assertEquals(3, sent.get(0).size());
        // After a successful flush the pair is still refused and nothing is left pending.
        assertFalse(batcher.queue(player, "steve", "mine_diamond"));
        assertEquals(0, batcher.pendingCount());
    }

    @Test
    void failedSendsRequeueUntilDroppedThenItIsQueueableAgain() {
        failing = true;
        batcher.queue(player, "steve", "mine_diamond");
        // Attempts 1 to MAX_ATTEMPTS minus 1 each fail but keep the event pending and still block
        // a requeue, all without a warning.
        for (int i = 1; i < UnlockBatcher.MAX_ATTEMPTS; i++) {
            batcher.flush();
            assertEquals(1, batcher.pendingCount());
            assertFalse(batcher.queue(player, "steve", "mine_diamond"));
        }
        assertTrue(log.warnings.isEmpty());
        // The last allowed attempt drops the event with one warning, after which the same pair can
        // be queued again.
        batcher.flush();
        assertEquals(0, batcher.pendingCount());
        assertEquals(UnlockBatcher.MAX_ATTEMPTS, sent.size());
        assertEquals(1, log.warnings.size());
        assertTrue(batcher.queue(player, "steve", "mine_diamond"));
    }
}
