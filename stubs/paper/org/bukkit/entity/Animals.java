// Stand-in for Paper's org.bukkit.entity.Animals: only the members Brivarix calls.
package org.bukkit.entity;

public interface Animals extends Breedable {
}
