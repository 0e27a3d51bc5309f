// Stand-in for Paper's org.bukkit.entity.Villager: only the members Brivarix calls.
package org.bukkit.entity;

import org.bukkit.Keyed;

public interface Villager extends AbstractVillager {
    Profession getProfession();

    interface Profession extends Keyed {
    }
}
