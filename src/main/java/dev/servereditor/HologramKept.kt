/*
 * Answers whether a hologram spec is wanted by asking the plugin's hologramWanted.
 */
package dev.servereditor

import dev.servereditor.engine.HologramSpec

internal class HologramKept(
    private val plugin: ServerEditorPlugin,
) : (HologramSpec) -> Boolean {
    override fun invoke(spec: HologramSpec): Boolean = plugin.hologramWanted(spec)
}
