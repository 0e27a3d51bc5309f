package net.brivarix.common.quests;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.brivarix.common.api.ApiClient;
import net.brivarix.common.platform.PluginLogger;

/**
 * In-game polling quest-toast dispatcher.  The quest twin of
 * {@link net.brivarix.common.advancements.AdvancementUnlockPoller}: same
 * dispatch-throttle, replay-dedupe, and marks-seen logic.
 */
public final class QuestCompletionPoller {

    /**
     * Maximum number of quest completions dispatched per poll.  The
     * rest are not marked seen and come back on a later poll.
     */
    private static final int MAX_PER_TICK = 10;

    private final ApiClient api;
    private final Supplier<List<UUID>> onlinePlayerSupplier;
    private final QuestCompletionListener listener;
    private final PluginLogger logger;

    /**
     * Dedupe key: {@code "uuid|questId|periodStart"}.  Survives across
     * polls so a completion the backend returns again is not
     * re-dispatched.  Resets with the poller instance.
     */
    private final Set<String> alreadySeen = ConcurrentHashMap.newKeySet();

    public QuestCompletionPoller(
            ApiClient api,
            Supplier<List<UUID>> onlinePlayerSupplier,
            QuestCompletionListener listener,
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
        if (online == null || online.isEmpty()) return;

        List<QuestCompletion> completions = api.fetchQuestCompletions(online);
        if (completions.isEmpty()) return;

        List<QuestCompletion> dispatched = new ArrayList<>(Math.min(completions.size(), MAX_PER_TICK));
        for (QuestCompletion c : completions) {
            if (dispatched.size() >= MAX_PER_TICK) break;
            String key = c.playerUuid() + "|" + c.questId() + "|" + c.periodStart();
            if (!alreadySeen.add(key)) continue;       // Set.add false = dup
            try {
                listener.onQuestCompleted(c);
                dispatched.add(c);
            } catch (Throwable t) {
                // Keep polling — don't let one listener exception stall the batch.
                alreadySeen.remove(key);      // allow retry on next tick
                logger.warn("Quest toast listener threw for " + c.slug() + ": " + t.getMessage());
            }
        }

        if (!dispatched.isEmpty()) {
            api.markQuestCompletionsSeen(dispatched);
        }
    }
}
