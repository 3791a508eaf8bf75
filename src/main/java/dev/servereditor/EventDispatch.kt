/*
 * Wraps the plugin as a function value that forwards each named Bukkit event to its dispatch.
 */
package dev.servereditor

import org.bukkit.event.Event

internal class EventDispatch(
    private val plugin: ServerEditorPlugin,
) : (String, Event) -> Unit {
    override fun invoke(
        name: String,
        event: Event,
    ) {
        plugin.dispatch(name, event)
    }
}
