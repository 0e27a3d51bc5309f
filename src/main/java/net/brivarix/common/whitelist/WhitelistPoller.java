package net.brivarix.common.whitelist;

import java.util.ArrayList;
import java.util.List;

import net.brivarix.common.api.ApiClient;
import net.brivarix.common.platform.PluginLogger;

/**
 * Pulls the pending whitelist actions, applies them through a
 * {@link WhitelistApplier} and acknowledges the applied ones.
 */
public final class WhitelistPoller {

    private final ApiClient api;
    private final WhitelistApplier applier;
    private final PluginLogger logger;

    public WhitelistPoller(ApiClient api, WhitelistApplier applier, PluginLogger logger) {
        this.api = api;
        this.applier = applier;
        this.logger = logger;
    }

    /** Run one poll cycle. Performs the HTTP calls on the calling thread. */
    public void poll() {
        List<WhitelistAction> actions = api.fetchPendingWhitelist();
        if (actions.isEmpty()) return;

        List<String> applied = new ArrayList<>(actions.size());
        for (WhitelistAction a : actions) {
            try {
                applier.apply(a);
            } catch (Exception e) {
                logger.warn("Whitelist " + a.action() + " failed for " + a.username() + "; will retry", e);
                continue;
            }
            applied.add(a.id());
            logger.info("Whitelist " + a.action() + ": " + a.username() + " (" + a.playerUuid() + ")");
        }
        api.ackWhitelist(applied);
    }
}
