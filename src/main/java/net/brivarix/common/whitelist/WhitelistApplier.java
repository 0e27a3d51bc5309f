package net.brivarix.common.whitelist;

/**
 * Applies one {@link WhitelistAction} to the host server's whitelist.
 * Throwing leaves the action unacknowledged, so it comes back on a later poll.
 */
@FunctionalInterface
public interface WhitelistApplier {
    void apply(WhitelistAction action);
}
