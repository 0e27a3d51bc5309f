/*
 * Checks how the stat batcher splits one flush into API calls. The API fake records each call's
 * events and the sizes of its snapshot and runtime lists, and the batcher sends two events per
 * call. Deltas for the same player and stat are expected to merge into one event, and snapshots
 * and runtime go only with the first call. A flush with nothing recorded sends nothing.
 */
package net.brivarix.common.batch;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.brivarix.common.RecordingLogger;
import net.brivarix.common.api.ApiClient;
import net.brivarix.common.api.RuntimeSnapshot;
import net.brivarix.common.api.StatEvent;
import net.brivarix.common.config.BrivarixConfig;

import org.junit.jupiter.api.Test;

class StatBatcherTest {

    /**
     * One API call as seen by the fake; being a record, whole calls compare with equals.
     */
    private record Sent(List<StatEvent> events, int snapshots, int runtime) {}

    private final List<Sent> sent = new ArrayList<>();
    /**
     * The last constructor argument, 2, is the number of events per API call.
     */
    private final StatBatcher batcher = new StatBatcher(
            new ApiClient(BrivarixConfig.defaults("t"), new RecordingLogger()) {
                @Override
                public boolean sendBatch(List<StatEvent> events, List<PlayerIdentity> players,
                                         List<StatSnapshot> snapshots, List<RuntimeSnapshot> runtime) {
                    // snapshots and runtime are read with size(), so the batcher must pass lists
                    // here, not null.
                    sent.add(new Sent(List.copyOf(events), snapshots.size(), runtime.size()));
                    return true;
                }
            }, new RecordingLogger(), 2);

    private final UUID steve = UUID.randomUUID();
    private final UUID alex = UUID.randomUUID();

    @Test
    void eventsGoInChunksWithSnapshotsAndRuntimeOnTheFirst() {
        // Six records over five pairs of player and stat: steve's blocks_mined deltas of 3 and 2
        // must merge, with the name given only on the first record.
        batcher.record(steve, "steve", "blocks_mined", 3);
        batcher.record(steve, "blocks_mined", 2);
        batcher.record(steve, "mobs_killed", 1);
        batcher.record(steve, "deaths", 1);
        batcher.record(alex, "alex", "blocks_mined", 1);
        batcher.record(alex, "deaths", 1);
        batcher.recordSnapshot(steve, "steve", Map.of("level", 4L));
        batcher.recordRuntime(alex, "alex", new RuntimeSnapshot(alex, 0L, "overworld", "plains",
                0, 64, 0, 0f, 0f, 0, 0, 0f, 20f, 20f, 20, 5f, 0, "SURVIVAL",
                false, false, false, false, false, false, false, 0L, 0L, 0L, "clear",
                List.of(), List.of(), 0, null, null, null, null));
        batcher.flush();
        // Five merged events in chunks of two give calls of 2, 2 and 1.
        assertEquals(List.of(2, 2, 1), sent.stream().map(s -> s.events().size()).toList());
        assertEquals(List.of(1, 0, 0), sent.stream().map(Sent::snapshots).toList());
        assertEquals(List.of(1, 0, 0), sent.stream().map(Sent::runtime).toList());
        // Values sum to 3 + 2 + 1 + 1 + 1 + 1 = 9, so merging loses no delta.
        assertEquals(9, sent.stream().flatMap(s -> s.events().stream()).mapToLong(StatEvent::value).sum());
        // The first flush drained everything, so a second flush makes no call.
        batcher.flush();
        assertEquals(3, sent.size());
    }

    @Test
    void snapshotOnlyFlushSendsOneBatchWithoutEvents() {
        // A snapshot alone still causes one call, with an empty event list.
        batcher.recordSnapshot(steve, "steve", Map.of("level", 4L));
        batcher.flush();
        assertEquals(List.of(new Sent(List.of(), 1, 0)), sent);
    }
}
