// Stand-in for Paper's org.bukkit.entity.AbstractVillager: only the members Brivarix calls.
package org.bukkit.entity;

public interface AbstractVillager extends Breedable {
}
