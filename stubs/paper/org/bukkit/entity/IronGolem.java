// Stand-in for Paper's org.bukkit.entity.IronGolem: only the members Brivarix calls.
package org.bukkit.entity;

public interface IronGolem extends Creature {
}
