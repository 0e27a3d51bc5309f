// Stand-in for Paper's org.bukkit.inventory.ItemStack: only the members Brivarix calls.
package org.bukkit.inventory;

import java.util.HashMap;
import java.util.Map;
import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SimpleItemMeta;

public class ItemStack {
    private final Material type;
    private final int amount;
    private final Map<Enchantment, Integer> enchantments = new HashMap<>();
    private ItemMeta meta;

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Material getType() { return type; }

    public int getAmount() { return amount; }

    public boolean hasItemMeta() { return meta != null; }

    /**
     * Gives the stored meta object itself, so edits to it apply without setItemMeta; Bukkit's
     * getItemMeta returns a copy.
     */
    public ItemMeta getItemMeta() { return meta != null ? meta : new SimpleItemMeta(); }

    public boolean setItemMeta(ItemMeta itemMeta) {
        meta = itemMeta;
        return true;
    }

    public Map<Enchantment, Integer> getEnchantments() { return Map.copyOf(enchantments); }

    public void addUnsafeEnchantment(Enchantment ench, int level) { enchantments.put(ench, level); }
}
