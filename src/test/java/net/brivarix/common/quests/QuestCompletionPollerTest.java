/*
 * Checks that the quest completion poller hands each unseen completion to its dispatcher and marks
 * as seen only those whose dispatch did not throw, with at most ten marked in one poll. The API
 * fake returns the same twelve completions on every fetch and records the slugs of each
 * markQuestCompletionsSeen call. q1 fails on its first dispatch, which is expected to log one
 * warning, and is retried on the next poll.
 */
package net.brivarix.common.quests;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.IntStream;

import net.brivarix.common.RecordingLogger;
import net.brivarix.common.api.ApiClient;
import net.brivarix.common.config.BrivarixConfig;

import org.junit.jupiter.api.Test;

class QuestCompletionPollerTest {

    @Test
    void dispatchesAtMostTenNewCompletionsAPollAndMarksOnlyThose() {
        UUID player = UUID.randomUUID();
        // quest ids repeat across two periods: each (quest, period) is its own completion
        List<QuestCompletion> backlog = IntStream.range(0, 12).mapToObj(i -> new QuestCompletion(
                player, i % 6, i < 6 ? "2024-01-01" : "2024-01-08", 0L,
                "q" + i, "daily", "n", "d", "i", 10)).toList();
        // Slug lists, one per markQuestCompletionsSeen call, in call order.
        List<List<String>> marked = new ArrayList<>();
        RecordingLogger log = new RecordingLogger();
        ApiClient api = new ApiClient(BrivarixConfig.defaults("t"), log) {
            @Override
            public List<QuestCompletion> fetchQuestCompletions(List<UUID> players) {
                return backlog;
            }

            @Override
            public boolean markQuestCompletionsSeen(List<QuestCompletion> completions) {
                marked.add(completions.stream().map(QuestCompletion::slug).toList());
                return true;
            }
        };
        Set<String> tried = new HashSet<>();
        // tried.add is true only the first time a slug is seen, so q1 throws once and succeeds on
        // its retry.
        QuestCompletionPoller poller = new QuestCompletionPoller(api, () -> List.of(player), c -> {
            if (tried.add(c.slug()) && c.slug().equals("q1")) throw new IllegalStateException("toast");
        }, log);

        // The third poll finds every completion already handled and makes no mark call, so marked
        // holds two lists.
        poller.poll();
        poller.poll();
        poller.poll();
        // First call: q0 and q2 to q10, ten slugs without the failed q1; second call: q1 and q11.
        List<String> first = IntStream.rangeClosed(0, 10).filter(i -> i != 1).mapToObj(i -> "q" + i).toList();
        assertEquals(List.of(first, List.of("q1", "q11")), marked);
        assertEquals(1, log.warnings.size());
    }
}
