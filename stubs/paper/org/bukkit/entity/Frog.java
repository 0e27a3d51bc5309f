// Stand-in for Paper's org.bukkit.entity.Frog: only the members Brivarix calls.
package org.bukkit.entity;

import org.bukkit.Keyed;

public interface Frog extends Animals {
    Variant getVariant();

    interface Variant extends Keyed {
    }
}
