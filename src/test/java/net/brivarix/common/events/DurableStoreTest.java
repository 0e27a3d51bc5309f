/*
 * Checks the durable event store's segment files: recovery from damaged lines, the byte budget and
 * deletion of acknowledged segments. Events live in numbered NDJSON files under events/, one
 * encoded event per line, and a store is sized by events per segment, segment age in milliseconds
 * and total bytes. recover rebuilds pending events from the files, readBatch returns them in
 * order, and ack removes them. A segment is deleted once all its events are acked and it is no
 * longer the one being written.
 */
package net.brivarix.common.events;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DurableStoreTest {

  @TempDir Path dir;

  private final EventCodec codec = new EventCodec();

  /**
   * Minimal event that varies only by id; BatchSenderTest uses it as well.
   */
  static Event ev(String id) {
    return new Event(id, "p", "block.mine", 1L, null, null, null);
  }

  private DurableStore store(int segmentMaxEvents, long segmentMaxAgeMs, long maxBytes) {
    return new DurableStore(dir, codec, segmentMaxEvents, segmentMaxAgeMs, maxBytes);
  }

  private Path segment(int seq) {
    // Sequence numbers are zero-padded to twelve digits, so segment 1 is
    // events/segment-000000000001.ndjson.
    return dir.resolve(String.format("events/segment-%012d.ndjson", seq));
  }

  @Test
  void recoverySkipsBadDuplicateAndTornLinesAndReplaysAppends() throws IOException {
    Files.createDirectories(segment(0).getParent());
    String a = codec.encode(ev("s:1"));
    String b = codec.encode(ev("s:2"));
    // Segment 0 holds s:1, a non-JSON line, s:2, a duplicate of s:1 and a final s:3 line with no
    // newline; segment 1 repeats s:2.
    Files.writeString(segment(0), a + "\nnot json\n" + b + "\n" + a + "\n" + codec.encode(ev("s:3")));
    Files.writeString(segment(1), b + "\n");
    DurableStore store = store(100, 60_000, 1 << 20);
    // Recovery keeps s:1 and s:2 once each: the bad line and both duplicates are skipped, and so
    // is s:3 because its line was never ended.
    store.recover();
    assertEquals(List.of(ev("s:1"), ev("s:2")), store.readBatch(10));

    // An append after recovery must reach disk, so a second store over the same folder recovers it
    // too.
    store.append(List.of(ev("s:4")));
    DurableStore reopened = store(100, 60_000, 1 << 20);
    reopened.recover();
    assertEquals(List.of(ev("s:1"), ev("s:2"), ev("s:4")), reopened.readBatch(10));
  }

  @Test
  void overBudgetDropsTheOldestUnackedSegment() {
    // Bytes per stored line, newline included; ids s:1 to s:3 encode to the same length, so each
    // line costs this much.
    long line = codec.encode(ev("s:1")).length() + 1;
    // One event per segment and a budget of two and a half lines: with 80-byte lines the budget is
    // 200, so two lines (160) fit and three (240) do not.
    DurableStore store = store(1, 60_000, line * 5 / 2);
    for (int i = 1; i <= 3; i++) store.append(List.of(ev("s:" + i)));
    // The third append goes over budget, so segment 0 with s:1 is dropped and counted.
    assertEquals(List.of(ev("s:2"), ev("s:3")), store.readBatch(10));
    assertEquals(1, store.droppedCount());
    assertFalse(Files.exists(segment(0)));
  }

  @Test
  void fullyAckedSegmentIsDeletedUnlessActive() {
    AtomicLong now = new AtomicLong();
    DurableStore store = store(100, 1_000, 1 << 20);
    store.setClock(now::get);
    store.append(List.of(ev("s:1"), ev("s:2")));
    // At 1000 ms segment 0 has reached the 1000 ms age limit, so s:3 starts segment 1.
    now.set(1_000);
    store.append(List.of(ev("s:3")));
    store.ack(List.of("s:1"));
    // Segment 0 still holds unacked s:2, so it stays.
    assertTrue(Files.exists(segment(0)));
    store.ack(List.of("s:2", "s:3"));
    assertFalse(Files.exists(segment(0)));
    // Segment 1 is fully acked too but is still the one being written, so it stays.
    assertTrue(Files.exists(segment(1)));
    assertEquals(0, store.pendingCount());
    now.set(2_000);
    // At 2000 ms segment 1 ages out, the new append moves past it, and as a fully acked segment it
    // is then deleted.
    store.append(List.of(ev("s:4")));
    assertFalse(Files.exists(segment(1)));
  }
}
