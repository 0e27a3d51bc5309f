// Stand-in for Paper's org.bukkit.event.raid.RaidFinishEvent: only the members Brivarix calls.
package org.bukkit.event.raid;

import java.util.List;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;

public class RaidFinishEvent extends Event {
    private final List<Player> winners;

    public RaidFinishEvent(List<Player> winners) {
        this.winners = winners;
    }

    /**
     * Returns the stored list itself, so it can be changed; Bukkit wraps it as unmodifiable.
     */
    public List<Player> getWinners() { return winners; }
}
