// Stand-in for Paper's org.bukkit.entity.MushroomCow: only the members Brivarix calls.
package org.bukkit.entity;

public interface MushroomCow extends Cow {
    Variant getVariant();

    enum Variant {
        RED, BROWN
    }
}
