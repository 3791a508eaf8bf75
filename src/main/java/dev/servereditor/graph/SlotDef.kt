/*
 * Holds one slot's serializable settings; description, mode (INLINE) and provides fall back to
 * defaults.
 */
package dev.servereditor.graph

import kotlinx.serialization.Serializable

@Serializable
data class SlotDef(
    val key: String,
    val name: String,
    val description: String = "",
    val mode: SlotMode = SlotMode.INLINE,
    val provides: List<ProvideDef> = emptyList(),
)
