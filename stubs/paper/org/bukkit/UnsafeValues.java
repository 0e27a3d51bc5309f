// Stand-in for Paper's org.bukkit.UnsafeValues: only the members Brivarix calls.
package org.bukkit;

import org.bukkit.advancement.Advancement;

@Deprecated
public interface UnsafeValues {
    Advancement loadAdvancement(NamespacedKey key, String advancement);

    boolean removeAdvancement(NamespacedKey key);
}
