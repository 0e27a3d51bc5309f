// Stand-in for Paper's org.bukkit.entity.AbstractHorse: only the members Brivarix calls.
package org.bukkit.entity;

public interface AbstractHorse extends Tameable {
}
