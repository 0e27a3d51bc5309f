/*
 * Checks that the batch sender sends at most its batch size of stored events and acknowledges in
 * the store only ids that the server's response lists. Each test builds a DurableStore over a
 * fresh temp folder and an EventApiClient fake whose ingest delegates to a lambda. flushOnce
 * reports EMPTY, SENT or FAILED, and backoffMs computes the wait between failed flushes.
 */
package net.brivarix.common.events;

import static net.brivarix.common.events.DurableStoreTest.ev;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.fail;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import net.brivarix.common.events.BatchSender.Result;
import net.brivarix.common.events.EventApiClient.IngestBatch;
import net.brivarix.common.events.EventApiClient.IngestResponse;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BatchSenderTest {

  @TempDir Path dir;

  /**
   * Builds an API client whose ingest runs the given function; fetchManifest always returns null.
   */
  private static EventApiClient api(Function<IngestBatch, IngestResponse> ingest) {
    return new EventApiClient() {
      @Override
      public IngestResponse ingest(IngestBatch batch) {
        return ingest.apply(batch);
      }

      @Override
      public Manifest fetchManifest(String ifVersion) {
        return null;
      }
    };
  }

  /**
   * Store with 100 events per segment, a 60-second segment age and a 1 MiB budget, preloaded with
   * the given events.
   */
  private DurableStore store(Event... events) {
    DurableStore store = new DurableStore(dir, new EventCodec(), 100, 60_000, 1 << 20);
    store.append(List.of(events));
    return store;
  }

  @Test
  void acksOnlyTheIdsTheResponseAcks() {
    // An empty store reports EMPTY without calling ingest, whose lambda here would fail the test.
    assertEquals(Result.EMPTY, new BatchSender(store(), api(b -> fail("sent")), 2).flushOnce());
    DurableStore store = store(ev("s:1"), ev("s:2"), ev("s:3"));
    List<IngestBatch> sent = new ArrayList<>();
    BatchSender sender = new BatchSender(store, api(b -> {
      sent.add(b);
      // Acks s:2 from the sent batch plus s:9, which the store never held.
      return new IngestResponse(List.of("s:2", "s:9"), "m2");
    }), 2);
    assertEquals(Result.SENT, sender.flushOnce());
    assertEquals(List.of(ev("s:1"), ev("s:2")), sent.get(0).events());
    // Only s:2 is removed: unlisted s:1 stays, s:3 was never sent, and the unknown s:9 changes
    // nothing.
    assertEquals(List.of(ev("s:1"), ev("s:3")), store.readBatch(10));
  }

  @Test
  void failedSendAcksNothing() {
    DurableStore store = store(ev("s:1"));
    // A null response and a thrown exception both count as FAILED and acknowledge nothing.
    assertEquals(Result.FAILED, new BatchSender(store, api(b -> null), 10).flushOnce());
    assertEquals(Result.FAILED, new BatchSender(store, api(b -> {
      throw new IllegalStateException("down");
    }), 10).flushOnce());
    assertEquals(1, store.pendingCount());
  }

  @Test
  void backoffDoublesUpToTheCap() {
    // backoffMs(attempt, base, cap) is base times two to the power of attempt, capped: attempt 3
    // gives 100 × 8 = 800, attempt 4 gives 1600, cut to 1000.
    assertEquals(100, BatchSender.backoffMs(0, 100, 1_000));
    assertEquals(200, BatchSender.backoffMs(1, 100, 1_000));
    assertEquals(800, BatchSender.backoffMs(3, 100, 1_000));
    assertEquals(1_000, BatchSender.backoffMs(4, 100, 1_000));
    // Attempt 100 must still give the cap, so the doubling must not overflow into a smaller or
    // negative value.
    assertEquals(1_000, BatchSender.backoffMs(100, 100, 1_000));
  }
}
