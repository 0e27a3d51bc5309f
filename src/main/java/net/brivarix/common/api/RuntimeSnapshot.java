/*
 * Immutable per-player state captured at one moment, grouped into position, vitals, state, world,
 * effects and equipment, recipes and spawn point. ApiClient's WireRuntime copies it field by field
 * into the runtime_snapshots array of a stats batch, and the boxed spawn coordinates may be null.
 */
package net.brivarix.common.api;

import java.util.List;
import java.util.UUID;

/**
 * Per-player position, vitals, state, world, effects and equipment
 * snapshot.
 */
public record RuntimeSnapshot(
        UUID playerUuid,
        long timestamp,

        // Position + look
        String dimension,
        String biome,
        double x,
        double y,
        double z,
        float yaw,
        float pitch,

        // Vitals
        int xpLevel,
        int xpTotal,
        float xpProgress,
        float health,
        float maxHealth,
        int foodLevel,
        float saturation,
        int armorValue,

        // State
        String gameMode,
        boolean isOp,
        boolean isFlying,
        boolean isSneaking,
        boolean isSprinting,
        boolean isSleeping,
        boolean isInWater,
        boolean isOnFire,
        long ticksLived,

        // World
        long worldTimeOfDay,
        long worldFullTime,
        String weather,

        // Effects + equipment
        List<ActiveEffect> effects,
        List<EquippedItem> equipment,

        // Recipes
        int recipesUnlocked,

        // Spawn point
        String spawnDimension,
        Integer spawnX,
        Integer spawnY,
        Integer spawnZ
) {

    /**
     * One active effect, serialised with these camelCase names inside the effects array.
     */
    public record ActiveEffect(
            String id,
            int amplifier,
            int durationTicks,
            boolean ambient,
            boolean particles
    ) {}

    /**
     * An item in one equipment slot with its stack count and enchantment list.
     */
    public record EquippedItem(
            String slot,
            String itemId,
            int count,
            List<Enchantment> enchantments
    ) {}

    /**
     * Enchantment id and level on an equipped item.
     */
    public record Enchantment(String id, int level) {}
}
