// Stand-in helper (not in Paper): the plain ItemMeta that ItemStack.getItemMeta() hands out.
package org.bukkit.inventory.meta;

public class SimpleItemMeta implements ItemMeta {
    private String displayName;

    @Override
    public boolean hasDisplayName() { return displayName != null; }

    @Override
    public String getDisplayName() { return displayName; }

    @Override
    public void setDisplayName(String name) { displayName = name; }
}
