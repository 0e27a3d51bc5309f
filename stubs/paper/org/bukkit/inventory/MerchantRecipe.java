// Stand-in for Paper's org.bukkit.inventory.MerchantRecipe: only the members Brivarix calls.
package org.bukkit.inventory;

public class MerchantRecipe {
    private final ItemStack result;
    private final int maxUses;

    public MerchantRecipe(ItemStack result, int maxUses) {
        this.result = result;
        this.maxUses = maxUses;
    }

    public ItemStack getResult() { return result; }

    public int getMaxUses() { return maxUses; }
}
