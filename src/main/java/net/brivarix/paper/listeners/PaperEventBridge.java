/*
 * Forwards each counted Bukkit event to the matching BrivarixCore method, passing the acting
 * player's UUID and, for every event except a quit, the player's name. All handlers run at MONITOR
 * priority, after other listeners have decided the event's outcome. Only the block handlers skip
 * cancelled events, so a cancelled place or break is not counted. The class holds no state beyond
 * the core it forwards to.
 */
package net.brivarix.paper.listeners;

import net.brivarix.common.BrivarixCore;

import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Feeds the counted Bukkit events (blocks placed and broken, mobs killed by a player,
 * player deaths, joins and quits) into the {@link BrivarixCore}.
 */
public final class PaperEventBridge implements Listener {

    private final BrivarixCore core;

    public PaperEventBridge(BrivarixCore core) {
        this.core = core;
    }

    /**
     * With ignoreCancelled, a placement another plug-in cancels, such as in a protected region, is
     * never counted.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockPlace(BlockPlaceEvent event) {
        Player p = event.getPlayer();
        core.onBlockPlaced(p.getUniqueId(), p.getName());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockBreak(BlockBreakEvent event) {
        Player p = event.getPlayer();
        core.onBlockBroken(p.getUniqueId(), p.getName());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onEntityDeath(EntityDeathEvent event) {
        LivingEntity victim = event.getEntity();
        // Without this return, a player's death would reach both this handler and onPlayerDeath.
        if (victim instanceof Player) return; // player deaths are counted by onPlayerDeath
        Player killer = victim.getKiller();
        // Only kills credited to a player are forwarded; mobs that die to the environment or to
        // other mobs have no killer.
        if (killer != null) core.onMobKilled(killer.getUniqueId(), killer.getName());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerDeath(PlayerDeathEvent event) {
        Player p = event.getEntity();
        core.onPlayerDied(p.getUniqueId(), p.getName());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        Player p = event.getPlayer();
        core.onPlayerJoin(p.getUniqueId(), p.getName());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        // Only the UUID is passed on quit.
        core.onPlayerQuit(event.getPlayer().getUniqueId());
    }
}
