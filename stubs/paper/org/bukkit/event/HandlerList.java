// Stand-in for Paper's org.bukkit.event.HandlerList: only the members Brivarix calls.
package org.bukkit.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredListener;

/**
 * Paper keeps one HandlerList per event type; this stub shares one list across all events.
 */
public class HandlerList {
    /** Stand-in hook: every registered handler, filled by the host's PluginManager. */
    public static final List<RegisteredListener> REGISTERED = new CopyOnWriteArrayList<>();

    public static void unregisterAll(Listener listener) {
        REGISTERED.removeIf(r -> r.getListener() == listener);
    }

    public static void unregisterAll(Plugin plugin) {
        REGISTERED.removeIf(r -> r.getPlugin() == plugin);
    }
}
