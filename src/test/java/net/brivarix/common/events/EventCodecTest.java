/*
 * Checks that the event codec writes an event as one JSON line and reads it back equal, and that
 * unreadable or incomplete lines decode to null.
 */
package net.brivarix.common.events;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

class EventCodecTest {

  private final EventCodec codec = new EventCodec();

  @Test
  void encodeThenDecodeGivesTheSameEvent() {
    // Fills every part, including the location and subject records and a map holding both a long
    // and a string, so the round trip covers all fields.
    Event e = new Event("s:1", "uuid", "entity.shear", 42L,
        new Event.Where(1.5, -2.0, "minecraft:overworld", 2.5, "minecraft:plains"),
        new Event.Subject("sheep", "white", "adult", List.of("sheared")),
        Map.of("count", 3L, "tool", "minecraft:shears"));
    String line = codec.encode(e);
    // A line without a newline keeps each event on its own NDJSON line.
    assertTrue(line.contains("\"event_id\":\"s:1\"") && !line.contains("\n"), line);
    assertEquals(e, codec.decode(line));
  }

  @Test
  void badLinesDecodeToNull() {
    // Non-JSON, a cut-off object, an object without event_id, one with only event_id, a JSON array
    // and an empty string must each give null rather than an exception.
    for (String line : List.of("not json", "{\"event_id\":\"s:1\",\"ty", "{\"type\":\"x\"}",
        "{\"event_id\":\"s:1\"}", "[1]", "")) {
      assertNull(codec.decode(line), line);
    }
  }
}
