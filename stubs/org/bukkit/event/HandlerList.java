/* Stand-in for the Paper API: an in-memory part of a Minecraft server, just enough for the plug-in to run. */
package org.bukkit.event;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import org.bukkit.plugin.RegisteredListener;

/** The listeners of one kind of event, in priority order. */
public class HandlerList {
    private static final List<HandlerList> ALL = new ArrayList<>();
    private final List<RegisteredListener> listeners = new ArrayList<>();

    public HandlerList() {
        synchronized (ALL) { ALL.add(this); }
    }

    /**
     * A listener added twice runs twice; Bukkit throws instead.
     */
    public synchronized void register(RegisteredListener l) {
        listeners.add(l);
        listeners.sort(Comparator.comparing(RegisteredListener::getPriority));
    }

    public synchronized void unregister(Listener listener) { listeners.removeIf(l -> l.getListener() == listener); }

    public synchronized RegisteredListener[] getRegisteredListeners() { return listeners.toArray(new RegisteredListener[0]); }

    public static void unregisterAll(Listener listener) {
        synchronized (ALL) { for (HandlerList h : ALL) h.unregister(listener); }
    }

    public static void unregisterAll(org.bukkit.plugin.Plugin plugin) {
        synchronized (ALL) { for (HandlerList h : ALL) synchronized (h) { h.listeners.removeIf(l -> l.getPlugin() == plugin); } }
    }
}
