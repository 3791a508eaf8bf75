package dev.servereditor.paper

import dev.servereditor.engine.ListenerHost
import org.bukkit.event.Event
import org.bukkit.event.HandlerList
import org.bukkit.event.Listener
import org.bukkit.plugin.java.JavaPlugin

/** [ListenerHost] for Paper. Each trigger type binds its Bukkit event class to [dispatch]; a trigger
 *  with no binding can't be enabled — [listen] fails loudly on it rather than silently never firing.
 *  Registers at the binding's priority and with the binding's `ignoreCancelled` setting. Scheduled,
 *  region, menu and WorldGuard triggers need no event listener and are skipped. */
class PaperListenerHost(
    private val plugin: JavaPlugin,
    private val dispatch: (triggerType: String, event: Event) -> Unit
) : ListenerHost {
    // One Listener per trigger type, unregistered again by stop().
    private val listeners = HashMap<String, Listener>()

    override fun listen(triggerType: String) {
        // These types register nothing, so a later stop finds no entry and does nothing.
        if (triggerType in SCHEDULED_TRIGGERS || triggerType in REGION_TRIGGERS ||
            triggerType in MENU_TRIGGERS || triggerType in WORLDGUARD_TRIGGERS) return
        val binding = TRIGGERS[triggerType] ?: error("no event binding for trigger '$triggerType'")
        // A fresh empty Listener per trigger type serves only as the key that unregisterAll
        // removes.
        val listener = object : Listener {}
        // The handler list can deliver events of other classes, so the isInstance check keeps
        // dispatch to the bound event type.
        plugin.server.pluginManager.registerEvent(binding.event, listener, binding.priority,
            { _, event ->
                if (binding.event.isInstance(event)) dispatch(triggerType, event)
            }, plugin, binding.ignoreCancelled)
        listeners[triggerType] = listener
    }

    override fun stop(triggerType: String) {
        listeners.remove(triggerType)?.let { HandlerList.unregisterAll(it) }
    }
}
