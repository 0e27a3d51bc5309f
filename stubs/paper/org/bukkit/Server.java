// Stand-in for Paper's org.bukkit.Server: only the members Brivarix calls.
package org.bukkit;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Logger;
import org.bukkit.advancement.Advancement;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {
    String getName();

    String getVersion();

    String getMinecraftVersion();

    int getMaxPlayers();

    double[] getTPS();

    double getAverageTickTime();

    Collection<? extends Player> getOnlinePlayers();

    Player getPlayer(UUID id);

    Player getPlayer(String name);

    OfflinePlayer getOfflinePlayer(UUID id);

    Set<OfflinePlayer> getWhitelistedPlayers();

    List<World> getWorlds();

    World getWorld(String name);

    PluginCommand getPluginCommand(String name);

    ConsoleCommandSender getConsoleSender();

    boolean dispatchCommand(CommandSender sender, String commandLine);

    Logger getLogger();

    PluginManager getPluginManager();

    BukkitScheduler getScheduler();

    Advancement getAdvancement(NamespacedKey key);

    @Deprecated
    UnsafeValues getUnsafe();
}
