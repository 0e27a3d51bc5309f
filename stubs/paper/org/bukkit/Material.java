// Stand-in for Paper's org.bukkit.Material: only the members Brivarix calls.
package org.bukkit;

import java.util.Locale;

public enum Material implements Keyed {
    AIR(true, false),
    STONE(true, true),
    DIRT(true, true),
    OAK_PLANKS(true, true),
    DIAMOND_ORE(true, true),
    DEEPSLATE_DIAMOND_ORE(true, true),
    CHEST(true, true),
    CARVED_PUMPKIN(true, true),
    WHITE_BED(true, true),
    CAKE(true, true),
    DIAMOND(false, true),
    NAME_TAG(false, true),
    IRON_SWORD(false, true),
    DIAMOND_SWORD(false, true),
    NETHERITE_SWORD(false, true),
    BUCKET(false, true),
    TRIDENT(false, true);

    private final boolean block;
    private final boolean item;

    Material(boolean block, boolean item) {
        this.block = block;
        this.item = item;
    }

    public boolean isBlock() { return block; }

    public boolean isItem() { return item; }

    public boolean isAir() { return this == AIR; }

    @Deprecated
    public boolean isLegacy() { return false; }

    @Override
    public NamespacedKey getKey() { return NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT)); }

    public static Material matchMaterial(String name) {
        // A null name throws NullPointerException here, where Bukkit's matchMaterial rejects null
        // with IllegalArgumentException.
        String filtered = name.startsWith(NamespacedKey.MINECRAFT + ":") ? name.substring(10) : name;
        filtered = filtered.toUpperCase(Locale.ROOT).replaceAll("\\s+", "_").replaceAll("\\W", "");
        for (Material m : values()) {
            if (m.name().equals(filtered)) return m;
        }
        return null;
    }
}
