package dev.servereditor.graph

import kotlinx.serialization.Serializable

/** An item shown in a menu. */
@Serializable
data class MenuItem(
    val material: String = "",
    val name: String? = null,
    val lore: List<String> = emptyList(),
    val amount: Int = 1,
    val glow: Boolean = false,
)
