// Stand-in for Paper's org.bukkit.event.EventPriority: only the members Brivarix calls.
package org.bukkit.event;

public enum EventPriority {
    LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR
}
