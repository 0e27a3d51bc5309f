// Stand-in for Paper's org.bukkit.plugin.RegisteredListener: only the members Brivarix calls.
package org.bukkit.plugin;

import java.lang.reflect.Method;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;

/**
 * Keeps the raw handler Method, not Bukkit's EventExecutor, and lacks callEvent; StandInServer
 * invokes the method reflectively.
 */
public class RegisteredListener {
    private final Listener listener;
    private final Plugin plugin;
    private final EventPriority priority;
    private final boolean ignoreCancelled;
    private final Method method;

    public RegisteredListener(Listener listener, Plugin plugin, EventPriority priority, boolean ignoreCancelled, Method method) {
        this.listener = listener;
        this.plugin = plugin;
        this.priority = priority;
        this.ignoreCancelled = ignoreCancelled;
        this.method = method;
    }

    public Listener getListener() { return listener; }

    public Plugin getPlugin() { return plugin; }

    public EventPriority getPriority() { return priority; }

    public boolean isIgnoringCancelled() { return ignoreCancelled; }

    public Method getMethod() { return method; }
}
