package net.brivarix.common.quests;

/**
 * Callback invoked by the poller for each newly dispatched quest completion.
 * Keeps the poller platform-agnostic.
 */
@FunctionalInterface
public interface QuestCompletionListener {
    void onQuestCompleted(QuestCompletion completion);
}
