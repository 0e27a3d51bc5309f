// Stand-in for Paper's org.bukkit.entity.Axolotl: only the members Brivarix calls.
package org.bukkit.entity;

public interface Axolotl extends Animals {
    Variant getVariant();

    enum Variant {
        LUCY, WILD, GOLD, CYAN, BLUE
    }
}
