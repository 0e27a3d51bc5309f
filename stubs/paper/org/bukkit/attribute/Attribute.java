// Stand-in for Paper's org.bukkit.attribute.Attribute: only the members Brivarix calls.
package org.bukkit.attribute;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

public interface Attribute extends Keyed {
    /**
     * Unlike Paper's registry lookups, these need no running server.
     */
    Attribute MAX_HEALTH = () -> NamespacedKey.minecraft("max_health");
    Attribute ARMOR = () -> NamespacedKey.minecraft("armor");
}
