// Stand-in for Paper's org.bukkit.entity.Cow: only the members Brivarix calls.
package org.bukkit.entity;

public interface Cow extends Animals {
}
