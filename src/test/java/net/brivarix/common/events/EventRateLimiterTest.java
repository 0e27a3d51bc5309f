/*
 * Checks that the event rate limiter allows twenty events per second for each pair of player and
 * event type, and warns once when a pair goes over.
 */
package net.brivarix.common.events;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;
import net.brivarix.common.RecordingLogger;
import org.junit.jupiter.api.Test;

class EventRateLimiterTest {

  @Test
  void twentyASecondPerPlayerAndType() throws InterruptedException {
    // Milliseconds into the current clock second; past 700 the rest of that second is slept off
    // before the calls start.
    long ms = System.currentTimeMillis() % 1000;
    if (ms > 700) Thread.sleep(1000 - ms); // keep every call inside one clock second
    RecordingLogger log = new RecordingLogger();
    EventRateLimiter limiter = new EventRateLimiter(log);
    UUID a = UUID.randomUUID();
    for (int i = 0; i < 20; i++) assertTrue(limiter.tryAcquire(a, "block.mine"));
    // Calls 21 and 22 for the same pair are refused.
    assertFalse(limiter.tryAcquire(a, "block.mine"));
    assertFalse(limiter.tryAcquire(a, "block.mine"));
    // Another type for the same player, and the same type for another player, keep counts of their
    // own.
    assertTrue(limiter.tryAcquire(a, "entity.kill"));
    assertTrue(limiter.tryAcquire(UUID.randomUUID(), "block.mine"));
    // Two refusals yield one warning, not one per refused call.
    assertEquals(1, log.warnings.size());
  }
}
