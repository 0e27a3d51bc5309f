// Stand-in for Paper's org.bukkit.entity.Fox: only the members Brivarix calls.
package org.bukkit.entity;

public interface Fox extends Animals {
    Type getFoxType();

    enum Type {
        RED, SNOW
    }
}
