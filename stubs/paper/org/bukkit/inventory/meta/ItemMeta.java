// Stand-in for Paper's org.bukkit.inventory.meta.ItemMeta: only the members Brivarix calls.
package org.bukkit.inventory.meta;

public interface ItemMeta {
    boolean hasDisplayName();

    @Deprecated
    String getDisplayName();

    @Deprecated
    void setDisplayName(String name);
}
