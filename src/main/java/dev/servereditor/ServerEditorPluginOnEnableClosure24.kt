package dev.servereditor

import org.bukkit.event.Event

internal class ServerEditorPluginOnEnableClosure24(
    private val receiver: ServerEditorPlugin,
) : (String, Event) -> Unit {
    override fun invoke(
        name: String,
        event: Event,
    ) {
        receiver.dispatch(name, event)
    }
}
