// Stand-in for Paper's org.bukkit.Keyed: only the members Brivarix calls.
package org.bukkit;

public interface Keyed {
    NamespacedKey getKey();
}
