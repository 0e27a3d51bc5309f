// Stand-in for Paper's org.bukkit.permissions.ServerOperator: only the members Brivarix calls.
package org.bukkit.permissions;

public interface ServerOperator {
    boolean isOp();

    void setOp(boolean value);
}
