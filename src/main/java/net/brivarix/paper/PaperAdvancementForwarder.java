/*
 * Listens for completed advancements and records each one in the minecraft or blw namespace as a
 * custom stat of 1 for that player, keyed by its full namespaced id. Other namespaces, and blw or
 * minecraft keys under toast/, are ignored.
 */
package net.brivarix.paper;

import java.util.Set;

import net.brivarix.common.BrivarixCore;

import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerAdvancementDoneEvent;

/**
 * Forwards completed {@code blw:*} (and vanilla) advancements to the shared
 * platform-agnostic core.
 */
public final class PaperAdvancementForwarder implements Listener {

    /** Advancement namespaces that are forwarded to the core. */
    private static final Set<String> ALLOWED_NAMESPACES = Set.of("minecraft", "blw");

    private final BrivarixCore core;

    public PaperAdvancementForwarder(BrivarixCore core) {
        this.core = core;
    }

    /**
     * MONITOR priority runs after the other handlers, and this handler only reads the event.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onAdvancementDone(PlayerAdvancementDoneEvent event) {
        NamespacedKey key = event.getAdvancement().getKey();
        if (!ALLOWED_NAMESPACES.contains(key.getNamespace())) return;
        if (key.getKey().startsWith("toast/")) return; // PaperToastSender's temporary toasts
        Player p = event.getPlayer();
        // For example, minecraft:story/mine_stone is recorded as that id with the value 1.
        String fullId = key.getNamespace() + ":" + key.getKey();
        core.recordCustom(p.getUniqueId(), p.getName(), fullId, 1L);
    }
}
