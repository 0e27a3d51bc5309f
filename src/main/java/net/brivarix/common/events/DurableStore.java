package net.brivarix.common.events;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.LongSupplier;
import java.util.stream.Stream;

/**
 * Crash-safe on-disk store of pending events. One directory of segment files, one event per line.
 * Appends are fsynced before returning. Recovery replays the directory on restart, skipping lines
 * that fail to decode or repeat an already-seen id, and drops any incomplete trailing line. The
 * oldest unacked segment is dropped whole when the byte budget is exceeded.
 */
public final class DurableStore {

  private static final String SEGMENT_PREFIX = "segment-";
  private static final String SEGMENT_SUFFIX = ".ndjson";

  /** One segment file plus the event accounting the store needs to know when it is spent. */
  private static final class Segment {
    final Path file;
    final long seq;
    long openedAtMs;
    int eventCount;
    int ackedCount;
    long bytes;

    Segment(Path file, long seq, long openedAtMs) {
      this.file = file;
      this.seq = seq;
      this.openedAtMs = openedAtMs;
    }

    boolean fullyAcked() {
      // Uses >= so a segment with no events counts as fully acked.
      return ackedCount >= eventCount;
    }
  }

  private final Path dir;
  private final EventCodec codec;
  private final int segmentMaxEvents;
  private final long segmentMaxAgeMs;
  private final long maxBytes;

  private final List<Segment> segments = new ArrayList<>();

  /**
   * Insertion order is append order, so readBatch returns the oldest events first.
   */
  private final LinkedHashMap<String, Event> pending = new LinkedHashMap<>();
  /**
   * An id present here counts as already stored. Both append and recovery skip such ids.
   */
  private final Map<String, Segment> owner = new HashMap<>();
  private final AtomicLong dropped = new AtomicLong();

  private long nextSeq = 0L;
  private Segment active;

  public DurableStore(
      Path dataDir, EventCodec codec, int segmentMaxEvents, long segmentMaxAgeMs, long maxBytes) {
    this.dir = dataDir.resolve("events");
    this.codec = codec;
    // At least one event per segment, so rotation by count always has a limit.
    this.segmentMaxEvents = Math.max(1, segmentMaxEvents);
    this.segmentMaxAgeMs = segmentMaxAgeMs;
    this.maxBytes = maxBytes;
    try {
      Files.createDirectories(this.dir);
    } catch (IOException e) {
      throw new UncheckedIOException("cannot create event store dir", e);
    }
  }

  /** Replay every segment at startup. Lines that fail to decode are dropped. */
  public void recover() {
    List<Path> files;
    try {
      files = new ArrayList<>();
      try (Stream<Path> stream = Files.list(dir)) {
        stream.filter(p -> p.getFileName().toString().startsWith(SEGMENT_PREFIX)).forEach(files::add);
      }
    } catch (IOException e) {
      // If the directory can't be listed, the store starts empty.
      return;
    }
    // Sorting by sequence keeps pending in append order across segments. Names that fail to parse
    // sort last.
    files.sort(Comparator.comparingLong(DurableStore::seqOf));
    for (Path file : files) {
      long seq = seqOf(file);
      nextSeq = Math.max(nextSeq, seq + 1L);
      // Recovered segments restart their age at load time.
      Segment seg = new Segment(file, seq, nowMs());
      seg.bytes = loadSegment(file, seg);
      // Segments with no valid events are deleted at startup. A file that could not be read also
      // ends up here.
      if (seg.eventCount == 0) {
        deleteQuietly(file);
        continue;
      }
      segments.add(seg);
    }
  }

  /**
   * Loads valid lines into {@code pending} (under {@code seg} as owner) and returns the bytes of
   * the clean rewrite. Undecodable and duplicate lines are skipped, as is an incomplete trailing
   * line. Rewrites the file to just the valid lines so they are not re-scanned on the next start.
   */
  private long loadSegment(Path file, Segment seg) {
    List<String> validLines = new ArrayList<>();
    try {
      byte[] raw = Files.readAllBytes(file);
      String text = new String(raw, StandardCharsets.UTF_8);
      // Text after the last newline is a partial write and is dropped. A file with no newline at
      // all yields no events.
      int lastNl = text.lastIndexOf('\n');
      String complete = lastNl < 0 ? "" : text.substring(0, lastNl);
      if (!complete.isEmpty()) {
        for (String line : complete.split("\n", -1)) {
          Event e = codec.decode(line);
          if (e == null) continue;
          // The first occurrence wins. owner is shared across segments, so repeats in later files
          // are skipped too.
          if (owner.containsKey(e.eventId())) continue;
          pending.put(e.eventId(), e);
          owner.put(e.eventId(), seg);
          seg.eventCount++;
          validLines.add(line);
        }
      }
    } catch (IOException e) {
      return 0L;
    }
    long bytes = 0L;
    StringBuilder sb = new StringBuilder();
    for (String line : validLines) sb.append(line).append('\n');
    byte[] clean = sb.toString().getBytes(StandardCharsets.UTF_8);
    try {
      // If this write fails, the segment stays in memory with 0 bytes and does not count toward
      // the byte budget.
      Files.write(file, clean, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE);
      fsync(file);
      bytes = clean.length;
    } catch (IOException e) {
      // leave bytes 0; the segment still holds its in-memory pending entries
    }
    return bytes;
  }

  /** Append and fsync a batch before returning. Called once per emitted batch. */
  public void append(Collection<Event> batch) {
    if (batch.isEmpty()) return;
    for (Event e : batch) {
      // Ids already stored are skipped, so a replayed batch does not write duplicates.
      if (owner.containsKey(e.eventId())) continue;
      // The segment is chosen per event, so one batch can span a rotation.
      Segment seg = activeSegment();
      String line = codec.encode(e) + "\n";
      byte[] bytes = line.getBytes(StandardCharsets.UTF_8);
      try {
        Files.write(seg.file, bytes, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
      } catch (IOException ex) {
        // Events written before the failure stay stored and pending. The rest of the batch, the
        // fsync and the budget check are skipped.
        throw new UncheckedIOException("append failed", ex);
      }
      seg.eventCount++;
      seg.bytes += bytes.length;
      pending.put(e.eventId(), e);
      owner.put(e.eventId(), seg);
    }
    // One fsync per batch, not per line; rotation fsyncs the previous segment itself.
    fsyncActive();
    enforceBudget();
  }

  /** Read up to {@code max} oldest unacked events for the sender. */
  public List<Event> readBatch(int max) {
    // Nothing is removed here. The same events come back on every read until they are acked.
    List<Event> out = new ArrayList<>(Math.min(max, pending.size()));
    for (Event e : pending.values()) {
      if (out.size() >= max) break;
      out.add(e);
    }
    return out;
  }

  /** Mark events durable upstream; reclaim any segment that becomes fully acked. */
  public void ack(Collection<String> eventIds) {
    Set<Segment> touched = new HashSet<>();
    for (String id : eventIds) {
      // Unknown or already-acked ids are skipped, so repeated acks can't inflate ackedCount.
      if (pending.remove(id) == null) continue;
      Segment seg = owner.remove(id);
      if (seg != null) {
        seg.ackedCount++;
        touched.add(seg);
      }
    }
    for (Segment seg : touched) {
      // The active segment is never deleted here; a fully acked active segment is reclaimed when
      // it rotates.
      if (seg.fullyAcked() && seg != active) {
        deleteQuietly(seg.file);
        segments.remove(seg);
      }
    }
  }

  private Segment activeSegment() {
    // Rotates on count or age; an idle segment rotates on the next append after segmentMaxAgeMs.
    if (active == null
        || active.eventCount >= segmentMaxEvents
        || nowMs() - active.openedAtMs >= segmentMaxAgeMs) {
      fsyncActive();
      if (active != null && active.fullyAcked()) {
        deleteQuietly(active.file);
        segments.remove(active);
      }
      active = openSegment();
    }
    return active;
  }

  private Segment openSegment() {
    long seq = nextSeq++;
    // Zero-padded to 12 digits so names sort the same as their numbers, e.g. seq 7 is
    // segment-000000000007.ndjson.
    Path file = dir.resolve(SEGMENT_PREFIX + String.format("%012d", seq) + SEGMENT_SUFFIX);
    Segment seg = new Segment(file, seq, nowMs());
    segments.add(seg);
    return seg;
  }

  /** Drop whole oldest unacked segments until the byte budget is met. Dropped events can never
   * be acked, so they are evicted from {@code pending} and {@code owner} too. */
  private void enforceBudget() {
    long total = totalBytes();
    while (total > maxBytes) {
      Segment victim = null;
      for (Segment seg : segments) {
        // Only unacked, inactive segments are victims. If none qualify, the budget stays exceeded
        // until acks or rotation change that.
        if (seg != active && seg.ackedCount == 0) {
          victim = seg;
          break;
        }
      }
      if (victim == null) return;
      Iterator<Map.Entry<String, Event>> it = pending.entrySet().iterator();
      while (it.hasNext()) {
        Map.Entry<String, Event> entry = it.next();
        if (owner.get(entry.getKey()) == victim) {
          it.remove();
          owner.remove(entry.getKey());
          dropped.incrementAndGet();
        }
      }
      // Subtracts the victim's bytes instead of summing all segments again.
      total -= victim.bytes;
      deleteQuietly(victim.file);
      segments.remove(victim);
    }
  }

  private long totalBytes() {
    long total = 0L;
    for (Segment seg : segments) total += seg.bytes;
    return total;
  }

  private void fsyncActive() {
    if (active != null) fsync(active.file);
  }

  private static void fsync(Path file) {
    // No CREATE option, so a missing file fails to open and is silently skipped. force(true) also
    // flushes metadata.
    try (FileChannel ch = FileChannel.open(file, StandardOpenOption.WRITE)) {
      ch.force(true);
    } catch (IOException ignored) {
    }
  }

  public int pendingCount() {
    return pending.size();
  }

  public long droppedCount() {
    return dropped.get();
  }

  private static long seqOf(Path file) {
    String name = file.getFileName().toString();
    int start = SEGMENT_PREFIX.length();
    int end = name.length() - SEGMENT_SUFFIX.length();
    try {
      return Long.parseLong(name.substring(start, end));
    } catch (RuntimeException e) {
      // Unparseable names get the highest sequence and sort last.
      return Long.MAX_VALUE;
    }
  }

  private static void deleteQuietly(Path file) {
    try {
      Files.deleteIfExists(file);
    } catch (IOException ignored) {
    }
  }

  /**
   * Package-private setClock lets the age-based rotation run on a controlled clock.
   */
  private LongSupplier clock = System::currentTimeMillis;

  void setClock(LongSupplier c) {
    this.clock = c;
  }

  long nowMs() {
    return clock.getAsLong();
  }
}
