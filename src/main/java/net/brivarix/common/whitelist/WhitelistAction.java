package net.brivarix.common.whitelist;

import java.util.UUID;

/**
 * A whitelist change made on the dashboard, waiting to be applied on this
 * server. {@code action} is {@code "add"} or {@code "remove"}.
 */
public record WhitelistAction(
    String id,
    UUID playerUuid,
    String username,
    String action
) {}
