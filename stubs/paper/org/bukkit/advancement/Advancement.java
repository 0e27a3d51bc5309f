// Stand-in for Paper's org.bukkit.advancement.Advancement: only the members Brivarix calls.
package org.bukkit.advancement;

import java.util.Collection;
import org.bukkit.Keyed;

public interface Advancement extends Keyed {
    Collection<String> getCriteria();
}
