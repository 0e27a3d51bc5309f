package net.brivarix.common.events;

import java.util.List;
import java.util.Map;
import java.util.UUID;

/** One ingest event. eventId is sessionId:seq. */
public record Event(
    String eventId,
    String playerUuid,
    String type,
    long ts,
    Where where,
    Subject subject,
    Map<String, Object> payload) {

  public record Where(Double x, Double z, String dimension, Double distFromOrigin, String biome) {}

  public record Subject(String species, String variant, String age, List<String> state) {}

  /** Build the deterministic id for a session-sequenced event. */
  public static String makeId(UUID session, long seq) {
    // The same session and seq always give the same id. The store relies on that to skip
    // duplicates.
    return session.toString() + ":" + seq;
  }
}
