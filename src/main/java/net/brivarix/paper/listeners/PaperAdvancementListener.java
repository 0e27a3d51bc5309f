/*
 * Watches Bukkit block, entity, player, bed and targeting events, and on each event that meets an
 * achievement condition passes the player's UUID, name and slug to BrivarixCore.tryUnlock. Every
 * handler runs at MONITOR priority, after other listeners have acted. The block, interaction and
 * pickup handlers also skip cancelled events, so they count only actions that go through. The only
 * state is a per-player kill counter. It rises on each player kill of a non-player mob, is cleared
 * when that player dies or quits, and awards the twelve-kill achievement.
 */
package net.brivarix.paper.listeners;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.brivarix.common.BrivarixCore;
import net.brivarix.common.advancements.AdvancementSlug;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.entity.EntityTargetLivingEntityEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerBedEnterEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

/**
 * Detects the plug-in's own achievements ({@link AdvancementSlug}) from Bukkit events and
 * queues each with {@link BrivarixCore#tryUnlock}, which drops repeats.
 */
public final class PaperAdvancementListener implements Listener {

    /**
     * The streak is compared with ==, so the achievement fires when the streak reaches 12 and not
     * again at 13 or later.
     */
    private static final int DEADLY_DOZEN_KILLS = 12;

    private final BrivarixCore core;
    /** Mob kills since each player's last death, dropped on quit; main thread only. */
    private final Map<UUID, Integer> killStreak = new HashMap<>();

    public PaperAdvancementListener(BrivarixCore core) {
        this.core = core;
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        unlock(event.getPlayer(), AdvancementSlug.HELLO_BRIVARIX);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        // Dropping the streak on quit means a returning player starts again from zero.
        killStreak.remove(event.getPlayer().getUniqueId());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockBreak(BlockBreakEvent event) {
        Block block = event.getBlock();
        Material type = block.getType();
        // Both the stone and the deepslate diamond ores count.
        if (type != Material.DIAMOND_ORE && type != Material.DEEPSLATE_DIAMOND_ORE) return;
        // getTime gives the time of day as 0–23999 ticks, so the check matches that hour on every
        // in-game day.
        long time = block.getWorld().getTime();
        // 21000–21999 ticks is 3 AM in game.
        if (time >= 21000 && time < 22000) unlock(event.getPlayer(), AdvancementSlug.THREE_AM_DIAMOND);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockPlace(BlockPlaceEvent event) {
        Block block = event.getBlockPlaced();
        // getMaxHeight is one above the highest block that can be placed, so with a max height of
        // 320 only a block placed at Y 319 counts.
        if (block.getY() >= block.getWorld().getMaxHeight() - 1) {
            unlock(event.getPlayer(), AdvancementSlug.SKYBRIDGER);
        }
    }

    /**
     * Suppresses the deprecation warning for the String display-name accessor used below.
     */
    @SuppressWarnings("deprecation")
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onInteractEntity(PlayerInteractEntityEvent event) {
        // The event fires once for each hand, so keeping only the main-hand call counts a click
        // once and matches the main-hand item read below.
        if (event.getHand() != EquipmentSlot.HAND) return;
        if (event.getRightClicked().getType() != EntityType.SHEEP) return;
        Player p = event.getPlayer();
        ItemStack hand = p.getInventory().getItemInMainHand();
        // The legacy display name must equal the text exactly, so a name with colour codes does
        // not match.
        if (hand.getType() == Material.NAME_TAG && hand.hasItemMeta()
                && hand.getItemMeta().hasDisplayName()
                && "jeb_".equals(hand.getItemMeta().getDisplayName())) {
            unlock(p, AdvancementSlug.JEB_THE_RAINBOW);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPickup(EntityPickupItemEvent event) {
        // Only players count; mobs that pick up items are ignored.
        if (!(event.getEntity() instanceof Player p)) return;
        for (ItemStack slot : p.getInventory().getStorageContents()) {
            // Any empty or air slot ends the handler. getStorageContents leaves out armour and the
            // off hand, so only a full main inventory reaches the unlock.
            if (slot == null || slot.getType().isAir()) return;
        }
        unlock(p, AdvancementSlug.FULL_INVENTORY);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onEntityDeath(EntityDeathEvent event) {
        LivingEntity victim = event.getEntity();
        // PlayerDeathEvent extends EntityDeathEvent, so player deaths reach this handler too and
        // are skipped here.
        if (victim instanceof Player) return;
        Player killer = victim.getKiller();
        if (killer == null) return;
        // The item is read at the moment of the kill, so kills with a bow, a fist or another sword
        // unlock no swordmaster achievement.
        switch (killer.getInventory().getItemInMainHand().getType()) {
            case IRON_SWORD -> unlock(killer, AdvancementSlug.SWORDMASTER_IRON);
            case DIAMOND_SWORD -> unlock(killer, AdvancementSlug.SWORDMASTER_DIAMOND);
            case NETHERITE_SWORD -> unlock(killer, AdvancementSlug.SWORDMASTER_NETHERITE);
            default -> { }
        }
        if (victim.getType() == EntityType.WITCH) unlock(killer, AdvancementSlug.WITCH_HUNTER);
        // merge starts an absent player at 1 and otherwise adds 1, so kills one to eleven return 1
        // to 11 and the twelfth returns 12 and unlocks.
        if (killStreak.merge(killer.getUniqueId(), 1, Integer::sum) == DEADLY_DOZEN_KILLS) {
            unlock(killer, AdvancementSlug.DEADLY_DOZEN);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerDeath(PlayerDeathEvent event) {
        Player p = event.getEntity();
        // The streak is reset before the checks below, whatever caused the death.
        killStreak.remove(p.getUniqueId());
        EntityDamageEvent cause = p.getLastDamageCause();
        if (cause != null && cause.getCause() == EntityDamageEvent.DamageCause.VOID) {
            unlock(p, AdvancementSlug.VOID_KISSED);
        }
        if (p.getInventory().getItemInMainHand().getType() == Material.CAKE) {
            unlock(p, AdvancementSlug.DEATH_BY_CAKE);
        }
        Player killer = p.getKiller();
        // This matches only when the recorded killer is the dying player.
        if (killer != null && killer.getUniqueId().equals(p.getUniqueId())) {
            unlock(p, AdvancementSlug.DEATH_BY_SELF);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onBedEnter(PlayerBedEnterEvent event) {
        // Matches the namespaced key of the vanilla End, so an End-like world with another key
        // does not count.
        if ("minecraft:the_end".equals(event.getBed().getWorld().getKey().toString())) {
            unlock(event.getPlayer(), AdvancementSlug.END_OF_WORLD_BED);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onTarget(EntityTargetLivingEntityEvent event) {
        // Any phantom targeting a player unlocks the achievement for that player.
        if (event.getEntity().getType() == EntityType.PHANTOM && event.getTarget() instanceof Player p) {
            unlock(p, AdvancementSlug.ALL_NIGHTER);
        }
    }

    /**
     * Each achievement goes through here. Because tryUnlock drops repeats, handlers can call this
     * on every match without tracking past unlocks.
     */
    private void unlock(Player p, String slug) {
        core.tryUnlock(p.getUniqueId(), p.getName(), slug);
    }
}
