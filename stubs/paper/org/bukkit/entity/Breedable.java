// Stand-in for Paper's org.bukkit.entity.Breedable: only the members Brivarix calls.
package org.bukkit.entity;

public interface Breedable extends Ageable {
}
