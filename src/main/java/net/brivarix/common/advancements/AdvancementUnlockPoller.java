package net.brivarix.common.advancements;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.brivarix.common.api.ApiClient;
import net.brivarix.common.platform.PluginLogger;

/**
 * In-game polling toast dispatcher.  Lives in common/ so the platform
 * modules share the same dispatch-throttle, replay-dedupe, and
 * marks-shown logic.
 */
public final class AdvancementUnlockPoller {

    /**
     * Maximum number of advancement unlocks dispatched per poll.  The
     * rest are not marked shown and come back on a later poll.
     */
    private static final int MAX_PER_TICK = 10;

    private final ApiClient api;
    private final Supplier<List<UUID>> onlinePlayerSupplier;
    private final AdvancementUnlockListener listener;
    private final PluginLogger logger;

    /**
     * Dedupe key: {@code "uuid|slug"}.  Survives across polls so an
     * unlock the backend returns again is not re-dispatched.  Resets
     * with the poller instance.
     */
    private final Set<String> alreadyShown = ConcurrentHashMap.newKeySet();

    public AdvancementUnlockPoller(
            ApiClient api,
            Supplier<List<UUID>> onlinePlayerSupplier,
            AdvancementUnlockListener listener,
            PluginLogger logger) {
        this.api = api;
        this.onlinePlayerSupplier = onlinePlayerSupplier;
        this.listener = listener;
        this.logger = logger;
    }

    /**
     * Run one poll cycle.  Performs the HTTP calls on the calling thread,
     * so call it off the main thread; the listener callback is expected
     * to hop to the main thread itself if needed.
     */
    public void poll() {
        List<UUID> online = onlinePlayerSupplier.get();
        // With no players online, no HTTP call is made at all.
        if (online == null || online.isEmpty()) return;

        List<AdvancementUnlock> unlocks = api.fetchAdvancementUnlocks(online);
        if (unlocks.isEmpty()) return;

        List<AdvancementUnlock> dispatched = new ArrayList<>(Math.min(unlocks.size(), MAX_PER_TICK));
        for (AdvancementUnlock u : unlocks) {
            // The cap counts only successful dispatches, so skipped duplicates and listener
            // failures do not use slots. For example, 15 new unlocks give 10 shown now and 5
            // returned on a later poll.
            if (dispatched.size() >= MAX_PER_TICK) break;
            String key = u.playerUuid() + "|" + u.slug();
            // add() checks and claims the key in one atomic step, so overlapping polls cannot
            // dispatch the same unlock twice.
            if (!alreadyShown.add(key)) continue;      // Set.add false = dup
            // Throwable is caught so that an Error from one listener call does not skip the rest.
            // The key is released and the unlock stays out of markAdvancementsShown.
            try {
                listener.onAdvancementUnlocked(u);
                dispatched.add(u);
            } catch (Throwable t) {
                // Keep polling — don't let one listener exception stall the batch.
                alreadyShown.remove(key);     // allow retry on next tick
                logger.warn("Advancement toast listener threw for " + u.slug() + ": " + t.getMessage());
            }
        }

        if (!dispatched.isEmpty()) {
            // Only unlocks the listener accepted are marked shown. If this call throws, their keys
            // still block re-dispatch for the life of this poller.
            api.markAdvancementsShown(dispatched);
        }
    }

    /**
     * Drop any cached dedupe entries for a player who just disconnected —
     * prevents {@link #alreadyShown} from growing unboundedly under
     * churn.
     */
    public void forget(UUID playerUuid) {
        String prefix = playerUuid + "|";
        // The trailing '|' limits matches to this exact UUID. Afterwards, an unlock the backend
        // still returns unmarked would be shown again.
        alreadyShown.removeIf(k -> k.startsWith(prefix));
    }
}
