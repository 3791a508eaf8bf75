package dev.servereditor.paper

import org.bukkit.event.Event
import org.bukkit.event.EventPriority

/**
 * One place each trigger's event meets the engine: what it listens to and what comes out.
 */
class TriggerBinding<E : Event>(
    val event: Class<E>,
    /** Skip events another handler has already cancelled. */
    val ignoreCancelled: Boolean = false,
    /** Priority the listener is registered at. */
    val priority: EventPriority = EventPriority.NORMAL,
    val read: (E) -> Fired?,
)
