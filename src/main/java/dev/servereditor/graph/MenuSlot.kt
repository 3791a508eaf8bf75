package dev.servereditor.graph

import kotlinx.serialization.Serializable

/** One filled slot of a menu and what clicking it does. */
@Serializable
data class MenuSlot(
    val slot: Int,
    val item: MenuItem,
    val action: SlotAction? = null,
)
