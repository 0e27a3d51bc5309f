/*
 * Counts events per player and event type in fixed windows keyed by the wall-clock second,
 * allowing the first 20 in a window and refusing the rest with one warning. tryAcquire is
 * synchronized, so callers on any thread share the one window map.
 */
package net.brivarix.common.events;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.brivarix.common.platform.PluginLogger;

/** At most 20 events a second for one (player, type); the first refusal in a second is logged. */
public final class EventRateLimiter {

  private static final int MAX_PER_SECOND = 20;

  private static final class Window {
    long second;
    int count;
  }

  private final PluginLogger logger;
  private final Map<String, Window> windows = new HashMap<>();

  public EventRateLimiter(PluginLogger logger) {
    this.logger = logger;
  }

  public synchronized boolean tryAcquire(UUID player, String type) {
    long second = System.currentTimeMillis() / 1000L;
    // The key joins the UUID and the type with a space, so each type has its own budget for each
    // player.
    Window w = windows.computeIfAbsent(player + " " + type, k -> new Window());
    // A window that lags by any number of seconds resets the same way as one that lags by one.
    if (w.second != second) {
      w.second = second;
      w.count = 0;
    }
    if (w.count < MAX_PER_SECOND) {
      w.count++;
      return true;
    }
    // The count keeps rising past the cap, so only the 21st call in a second equals MAX_PER_SECOND
    // and logs; calls 22 and on see 21, 22 and so on and stay silent.
    if (w.count++ == MAX_PER_SECOND) {
      logger.warn("Rate limit: dropping " + type + " events of " + player + " past "
          + MAX_PER_SECOND + " a second");
    }
    return false;
  }
}
