package net.brivarix.common.quests;

import java.util.UUID;

/**
 * One quest a player completed in a period, delivered to the in-game
 * poller. {@code type} is {@code "daily"} or {@code "weekly"};
 * {@code periodStart} is the period's first day ({@code yyyy-MM-dd}).
 */
public record QuestCompletion(
    UUID playerUuid,
    long questId,
    String periodStart,
    long completedAt,
    String slug,
    String type,
    String name,
    String description,
    String icon,
    int rewardXp
) {}
