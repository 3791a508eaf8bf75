package dev.servereditor

import dev.servereditor.engine.HologramSpec

internal class ServerEditorPluginReconcileHologramsClosure(
    private val receiver: ServerEditorPlugin,
) : (HologramSpec) -> Boolean {
    override fun invoke(spec: HologramSpec): Boolean = receiver.hologramWanted(spec)
}
