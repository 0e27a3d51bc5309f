// Stand-in for Paper's org.bukkit.entity.Trident: only the members Brivarix calls.
package org.bukkit.entity;

public interface Trident extends AbstractArrow {
}
