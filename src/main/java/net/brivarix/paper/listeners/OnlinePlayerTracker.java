package net.brivarix.paper.listeners;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Keeps the UUIDs of the online players from join and quit events, so that the async
 * toast polls can read them without calling the Bukkit API off the main thread.
 */
public final class OnlinePlayerTracker implements Listener {

    private final Set<UUID> online = ConcurrentHashMap.newKeySet();

    /** Adds the players already online, e.g. when the plug-in is enabled or reloaded. */
    public void seed(Collection<? extends Player> players) {
        for (Player player : players) {
            online.add(player.getUniqueId());
        }
    }

    /** The online players' UUIDs; safe to call from any thread. */
    public List<UUID> snapshot() {
        return List.copyOf(online);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        online.add(event.getPlayer().getUniqueId());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        online.remove(event.getPlayer().getUniqueId());
    }
}
