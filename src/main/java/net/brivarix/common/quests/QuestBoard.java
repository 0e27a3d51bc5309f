package net.brivarix.common.quests;

import java.util.List;

/**
 * A player's quest board, as shown by {@code /blw quests}. {@code verified}
 * is false when the player has not linked their account yet.
 */
public record QuestBoard(
    boolean verified,
    List<QuestLine> daily,
    List<QuestLine> weekly
) {
    /** One quest and the player's progress toward it. */
    public record QuestLine(
        String slug,
        String name,
        String description,
        long progress,
        long target,
        boolean completed,
        int rewardXp
    ) {}
}
