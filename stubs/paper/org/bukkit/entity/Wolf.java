// Stand-in for Paper's org.bukkit.entity.Wolf: only the members Brivarix calls.
package org.bukkit.entity;

import org.bukkit.Keyed;

public interface Wolf extends Tameable {
    Variant getVariant();

    interface Variant extends Keyed {
    }
}
