// Stand-in for Paper's org.bukkit.permissions.Permissible: only the members Brivarix calls.
package org.bukkit.permissions;

public interface Permissible extends ServerOperator {
    boolean hasPermission(String name);
}
