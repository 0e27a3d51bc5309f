// Stand-in for Paper's org.bukkit.entity.Cat: only the members Brivarix calls.
package org.bukkit.entity;

import org.bukkit.Keyed;

public interface Cat extends Tameable {
    Type getCatType();

    interface Type extends Keyed {
    }
}
