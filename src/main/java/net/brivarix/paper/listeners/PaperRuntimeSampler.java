/*
 * Reads a player's position, world, experience, health, movement flags, potion effects, equipment
 * and spawn point through the Bukkit API and packs them into one RuntimeSnapshot stamped with the
 * current epoch second. The static sample method gathers plain values directly and calls small
 * helpers that each turn one part of the player state into strings, numbers or lists. Lookups that
 * can throw are wrapped so that a failing part becomes null, -1 or 0, or is left out, and the rest
 * of the snapshot is still built. No state is kept between calls.
 */
package net.brivarix.paper.listeners;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.brivarix.common.api.RuntimeSnapshot;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.block.Biome;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.potion.PotionEffect;

/**
 * Builds a {@link RuntimeSnapshot} from a Paper {@link Player} through the Bukkit API.
 */
final class PaperRuntimeSampler {

    /**
     * Holds only static methods, so the private constructor prevents instances.
     */
    private PaperRuntimeSampler() {}

    static RuntimeSnapshot sample(Player player) {
        long now = Instant.now().getEpochSecond();
        Location loc = player.getLocation();
        World world = loc.getWorld();
        // Null when the location has no world; in that case the world time fields below fall back
        // to 0 and weather is null.
        String dimension = world != null ? world.getKey().toString() : null;
        // Null if the biome can't be resolved.
        String biome = biomeId(world, loc);

        double x = loc.getX();
        double y = loc.getY();
        double z = loc.getZ();
        float yaw = loc.getYaw();
        float pitch = loc.getPitch();

        int xpLevel = player.getLevel();
        int xpTotal = player.getTotalExperience();
        float xpProgress = player.getExp();

        float health = (float) player.getHealth();
        float maxHealth = (float) maxHealth(player);
        int food = player.getFoodLevel();
        float saturation = player.getSaturation();
        int armor = approxArmorValue(player);

        String gameMode = gameModeName(player.getGameMode());
        boolean isOp = player.isOp();
        boolean isFlying = player.isFlying();
        boolean isSneaking = player.isSneaking();
        boolean isSprinting = player.isSprinting();
        boolean isSleeping = player.isSleeping();
        boolean isInWater = player.isInWater();
        boolean isOnFire = player.getFireTicks() > 0;

        long ticksLived = player.getTicksLived();
        long worldTimeOfDay = world != null ? world.getTime() : 0L;
        long worldFullTime = world != null ? world.getFullTime() : 0L;
        String weather = weatherOf(world);

        List<RuntimeSnapshot.ActiveEffect> effects = collectEffects(player.getActivePotionEffects());
        List<RuntimeSnapshot.EquippedItem> equipment = collectEquipment(player.getInventory());

        // -1 when the discovered recipes can't be read.
        int recipesUnlocked = -1;
        // The catch takes any Throwable, not only exceptions, so an error from this lookup also
        // leaves the -1 in place.
        try {
            recipesUnlocked = player.getDiscoveredRecipes().size();
        } catch (Throwable ignored) {
        }

        String spawnDimension = null;
        Integer spawnX = null;
        Integer spawnY = null;
        Integer spawnZ = null;
        // The respawn location is preferred, and the bed spawn location is read only when the
        // respawn location is null.
        Location spawn = player.getRespawnLocation();
        if (spawn == null) {
            spawn = player.getBedSpawnLocation();
        }
        if (spawn != null) {
            // Block coordinates are floored, so an x of -3.5 is stored as -4.
            spawnX = spawn.getBlockX();
            spawnY = spawn.getBlockY();
            spawnZ = spawn.getBlockZ();
            // The spawn coordinates can be set while spawnDimension stays null if the spawn
            // location has no world.
            if (spawn.getWorld() != null) {
                spawnDimension = spawn.getWorld().getKey().toString();
            }
        }

        // Arguments are positional and many neighbours share a type (the doubles, the floats, the
        // run of booleans), so a swapped pair still compiles; keep this order in step with the
        // RuntimeSnapshot constructor.
        return new RuntimeSnapshot(
            player.getUniqueId(), now,
            dimension, biome, x, y, z, yaw, pitch,
            xpLevel, xpTotal, xpProgress,
            health, maxHealth, food, saturation, armor,
            gameMode, isOp, isFlying, isSneaking, isSprinting, isSleeping, isInWater, isOnFire,
            ticksLived, worldTimeOfDay, worldFullTime, weather,
            effects, equipment, recipesUnlocked,
            spawnDimension, spawnX, spawnY, spawnZ
        );
    }

    @SuppressWarnings("deprecation")
    private static double maxHealth(Player player) {
        AttributeInstance attr = player.getAttribute(Attribute.MAX_HEALTH);
        // Falls back to 20.0 when the player has no max health attribute instance.
        return attr != null ? attr.getValue() : 20.0;
    }

    private static String biomeId(World world, Location loc) {
        if (world == null) return null;
        // Any Throwable while resolving the biome or its key yields null instead of failing the
        // snapshot.
        try {
            Biome biome = world.getBiome(loc);
            return biome.getKey().toString();
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static String gameModeName(GameMode mode) {
        // Locale.ROOT keeps the lowercase form independent of the server locale, so SURVIVAL
        // always becomes "survival".
        return mode == null ? null : mode.name().toLowerCase(Locale.ROOT);
    }

    private static String weatherOf(World world) {
        if (world == null) return null;
        // Thunder is checked before storm, so a world that reports both is recorded as "thunder".
        if (world.isThundering()) return "thunder";
        if (world.hasStorm()) return "rain";
        return "clear";
    }

    /** Best-effort player armor score. Falls back to 0 if the attribute API is unavailable. */
    private static int approxArmorValue(Player player) {
        try {
            AttributeInstance attr = player.getAttribute(Attribute.ARMOR);
            // Math.round rounds to the nearest whole point, so an attribute value of 7.5 gives 8.
            return (attr == null) ? 0 : (int) Math.round(attr.getValue());
        } catch (Throwable t) {
            return 0;
        }
    }

    private static List<RuntimeSnapshot.ActiveEffect> collectEffects(Collection<PotionEffect> active) {
        // Null and empty input both give an immutable empty list.
        if (active == null || active.isEmpty()) return List.of();
        List<RuntimeSnapshot.ActiveEffect> out = new ArrayList<>(active.size());
        for (PotionEffect e : active) {
            NamespacedKey key;
            try {
                // An effect whose type key cannot be read is skipped, so the result can hold fewer
                // entries than the active collection.
                key = e.getType().getKey();
            } catch (Throwable ignored) {
                continue;
            }
            out.add(new RuntimeSnapshot.ActiveEffect(
                key.toString(),
                e.getAmplifier(),
                e.getDuration(),
                e.isAmbient(),
                e.hasParticles()
            ));
        }
        return out;
    }

    private static List<RuntimeSnapshot.EquippedItem> collectEquipment(PlayerInventory inv) {
        if (inv == null) return List.of();
        // The six slots are always visited in this order, but only occupied ones are added, so the
        // list holds between 0 and 6 items.
        List<RuntimeSnapshot.EquippedItem> out = new ArrayList<>(6);
        addItem(out, "mainhand", inv.getItemInMainHand());
        addItem(out, "offhand", inv.getItemInOffHand());
        addItem(out, "head", inv.getHelmet());
        addItem(out, "chest", inv.getChestplate());
        addItem(out, "legs", inv.getLeggings());
        addItem(out, "feet", inv.getBoots());
        return out;
    }

    private static void addItem(List<RuntimeSnapshot.EquippedItem> out, String slot, ItemStack stack) {
        // Null stacks and air are skipped, so empty slots never appear in the snapshot.
        if (stack == null || stack.getType().isAir()) return;
        NamespacedKey key;
        try {
            // A material whose key lookup throws is left out instead of failing the equipment
            // list.
            key = stack.getType().getKey();
        } catch (Throwable ignored) {
            return;
        }
        out.add(new RuntimeSnapshot.EquippedItem(
            slot,
            key.toString(),
            stack.getAmount(),
            collectEnchantments(stack)
        ));
    }

    private static List<RuntimeSnapshot.Enchantment> collectEnchantments(ItemStack stack) {
        Map<Enchantment, Integer> map = stack.getEnchantments();
        // Null or empty enchantment maps give an immutable empty list.
        if (map == null || map.isEmpty()) return List.of();
        List<RuntimeSnapshot.Enchantment> out = new ArrayList<>();
        for (Map.Entry<Enchantment, Integer> e : map.entrySet()) {
            Enchantment ench = e.getKey();
            int lvl = e.getValue();
            NamespacedKey key;
            try {
                // An enchantment whose key lookup throws is skipped; the others on the same item
                // are still recorded.
                key = ench.getKey();
            } catch (Throwable ignored) {
                continue;
            }
            out.add(new RuntimeSnapshot.Enchantment(key.toString(), lvl));
        }
        return out;
    }
}
