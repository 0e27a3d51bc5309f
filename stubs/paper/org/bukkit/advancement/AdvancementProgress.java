// Stand-in for Paper's org.bukkit.advancement.AdvancementProgress: only the members Brivarix calls.
package org.bukkit.advancement;

public interface AdvancementProgress {
    boolean isDone();

    boolean awardCriteria(String criteria);

    boolean revokeCriteria(String criteria);
}
