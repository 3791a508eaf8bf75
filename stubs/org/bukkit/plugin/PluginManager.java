/* Stand-in for the Paper API: an in-memory part of a Minecraft server, just enough for the plug-in to run. */
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import org.bukkit.Server;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.server.PluginDisableEvent;

/** The plug-ins of the server, and the event bus. */
public class PluginManager {
    private final Server server;
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();

    public PluginManager(Server server) { this.server = server; }

    public void addPlugin(Plugin plugin) { plugins.put(plugin.getName(), plugin); }
    public Plugin getPlugin(String name) { return plugins.get(name); }

    /**
     * No PluginEnableEvent is fired here, unlike Bukkit, which fires one after onEnable.
     */
    public void enablePlugin(Plugin plugin) {
        if (plugin.isEnabled()) return;
        if (plugin instanceof org.bukkit.plugin.java.JavaPlugin j) j.setEnabled(true);
    }

    public void disablePlugin(Plugin plugin) {
        if (!plugin.isEnabled()) return;
        if (plugin instanceof org.bukkit.plugin.java.JavaPlugin j) j.setEnabled(false);
        callEvent(new PluginDisableEvent(plugin));
        HandlerList.unregisterAll(plugin);
        server.getScheduler().cancelTasks(plugin);
    }

    /** Registers every method of [listener] marked {@link EventHandler}, by the event type it takes. */
    public void registerEvents(Listener listener, Plugin plugin) {
        // No check that the plug-in is enabled, unlike Bukkit, which throws
        // IllegalPluginAccessException; private methods of superclasses are registered too, which
        // Bukkit skips.
        for (Method m : allMethods(listener.getClass())) {
            EventHandler h = m.getAnnotation(EventHandler.class);
            if (h == null || m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) continue;
            Class<? extends Event> type = m.getParameterTypes()[0].asSubclass(Event.class);
            m.setAccessible(true);
            EventExecutor executor = (l, e) -> {
                if (!type.isInstance(e)) return;
                try {
                    m.invoke(l, e);
                } catch (InvocationTargetException x) {
                    throw (x.getCause() instanceof Exception c) ? c : new RuntimeException(x.getCause());
                }
            };
            handlers(type).register(new RegisteredListener(listener, executor, h.priority(), plugin, h.ignoreCancelled()));
        }
    }

    public void registerEvent(Class<? extends Event> type, Listener listener, EventPriority priority, EventExecutor executor, Plugin plugin, boolean ignoreCancelled) {
        handlers(type).register(new RegisteredListener(listener, executor, priority, plugin, ignoreCancelled));
    }

    /** Hands [event] to its listeners in priority order; a listener that fails is logged and the rest still run. */
    public void callEvent(Event event) {
        for (RegisteredListener l : event.getHandlers().getRegisteredListeners()) {
            if (!l.getPlugin().isEnabled()) continue;
            try {
                l.callEvent(event);
            } catch (Throwable t) {
                l.getPlugin().getLogger().log(Level.SEVERE, "Could not pass " + event.getEventName() + " to " + l.getPlugin().getName(), t);
            }
        }
    }

    private static List<Method> allMethods(Class<?> c) {
        List<Method> out = new ArrayList<>();
        for (; c != null && c != Object.class; c = c.getSuperclass()) out.addAll(List.of(c.getDeclaredMethods()));
        return out;
    }

    /** The handler list of [type], or of its nearest superclass that has one. */
    private static HandlerList handlers(Class<?> type) {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Method m = c.getDeclaredMethod("getHandlerList");
                return (HandlerList) m.invoke(null);
            } catch (NoSuchMethodException e) {
                // look further up
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        // Bukkit stops climbing at Event and throws IllegalPluginAccessException rather than this
        // IllegalArgumentException.
        throw new IllegalArgumentException(type.getName() + " has no handler list");
    }
}
