package net.brivarix.paper;

import net.brivarix.common.whitelist.WhitelistAction;
import net.brivarix.common.whitelist.WhitelistApplier;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.java.JavaPlugin;

/** Paper-flavoured {@link WhitelistApplier}. Bukkit's whitelist API is main-thread bound, so we hop. */
public final class PaperWhitelistApplier implements WhitelistApplier {

    private final JavaPlugin plugin;

    public PaperWhitelistApplier(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public void apply(WhitelistAction action) {
        // Build the OfflinePlayer reference off the main thread, then hop only
        // the whitelist mutation to the main tick.
        OfflinePlayer player = Bukkit.getOfflinePlayer(action.playerUuid());
        // Any action other than exactly "remove", including null, adds the player to the
        // whitelist.
        boolean whitelisted = !"remove".equals(action.action());
        // Captures the player and the flag, so the main-thread task never reads the action object.
        plugin.getServer().getScheduler().runTask(plugin, () -> player.setWhitelisted(whitelisted));
    }
}
