// Stand-in for Paper's org.bukkit.entity.Parrot: only the members Brivarix calls.
package org.bukkit.entity;

public interface Parrot extends Tameable {
    Variant getVariant();

    enum Variant {
        RED, BLUE, GREEN, CYAN, GRAY
    }
}
