// Stand-in for Paper's org.bukkit.entity.Arrow: only the members Brivarix calls.
package org.bukkit.entity;

public interface Arrow extends AbstractArrow {
}
