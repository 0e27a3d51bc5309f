/*
 * Checks that the whitelist poller applies each pending action, logs a warning for one that
 * throws, and acknowledges in a single call only the ids that applied.
 */
package net.brivarix.common.whitelist;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.brivarix.common.RecordingLogger;
import net.brivarix.common.api.ApiClient;
import net.brivarix.common.config.BrivarixConfig;

import org.junit.jupiter.api.Test;

class WhitelistPollerTest {

    @Test
    void acksOnlyTheActionsApplied() {
        // Three actions: a1 adds, a2 removes, a3 adds; the applier below throws for a2 only.
        List<WhitelistAction> actions = List.of(
                new WhitelistAction("a1", UUID.randomUUID(), "steve", "add"),
                new WhitelistAction("a2", UUID.randomUUID(), "alex", "remove"),
                new WhitelistAction("a3", UUID.randomUUID(), "sam", "add"));
        List<List<String>> acked = new ArrayList<>();
        RecordingLogger log = new RecordingLogger();
        ApiClient api = new ApiClient(BrivarixConfig.defaults("t"), log) {
            @Override
            public List<WhitelistAction> fetchPendingWhitelist() {
                return actions;
            }

            @Override
            public boolean ackWhitelist(List<String> ids) {
                // Copies the ids so the recorded list stays as it was sent.
                acked.add(List.copyOf(ids));
                return true;
            }
        };
        new WhitelistPoller(api, a -> {
            if (a.id().equals("a2")) throw new IllegalStateException("no such player");
        }, log).poll();
        // One ack call holding a1 and a3: a2 is left out, and its failure does not stop a3 from
        // being applied.
        assertEquals(List.of(List.of("a1", "a3")), acked);
        assertEquals(1, log.warnings.size());
    }
}
