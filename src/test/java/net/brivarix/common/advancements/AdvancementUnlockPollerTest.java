/*
 * Checks that the advancement unlock poller hands each unseen unlock to its dispatcher and marks
 * as shown only unlocks whose dispatch did not throw, with at most ten marked in one poll. The API
 * fake returns the same twelve unlocks on every fetch and records the slugs of each
 * markAdvancementsShown call. The dispatcher fails once for s1, which is expected to log one
 * warning and be retried on a later poll.
 */
package net.brivarix.common.advancements;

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

class AdvancementUnlockPollerTest {

    @Test
    void dispatchesAtMostTenNewUnlocksAPollAndMarksOnlyThose() {
        UUID player = UUID.randomUUID();
        // Twelve unlocks for one player, slugs s0 to s11; only the slug differs.
        List<AdvancementUnlock> backlog = IntStream.range(0, 12).mapToObj(i -> new AdvancementUnlock(
                player, "s" + i, "n", "d", "i", "common", "none", "c", false)).toList();
        List<List<String>> marked = new ArrayList<>();
        RecordingLogger log = new RecordingLogger();
        ApiClient api = new ApiClient(BrivarixConfig.defaults("t"), log) {
            @Override
            public List<AdvancementUnlock> fetchAdvancementUnlocks(List<UUID> players) {
                return backlog;
            }

            @Override
            public boolean markAdvancementsShown(List<AdvancementUnlock> unlocks) {
                marked.add(unlocks.stream().map(AdvancementUnlock::slug).toList());
                return true;
            }
        };
        Set<String> tried = new HashSet<>();
        // tried.add is true only the first time a slug is seen, so s1 throws once and succeeds on
        // its retry.
        AdvancementUnlockPoller poller = new AdvancementUnlockPoller(api, () -> List.of(player), u -> {
            if (tried.add(u.slug()) && u.slug().equals("s1")) throw new IllegalStateException("toast");
        }, log);

        // The third poll finds everything already handled and makes no mark call, so marked ends
        // with two lists.
        poller.poll();
        poller.poll();
        poller.poll();
        // First call: s0 and s2 to s10, ten slugs without the failed s1; second call: the retried
        // s1 plus s11.
        List<String> first = IntStream.rangeClosed(0, 10).filter(i -> i != 1).mapToObj(i -> "s" + i).toList();
        assertEquals(List.of(first, List.of("s1", "s11")), marked);
        assertEquals(1, log.warnings.size());
    }
}
