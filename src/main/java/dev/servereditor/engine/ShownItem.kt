package dev.servereditor.engine

/** An item as shown in a menu; the texts are MiniMessage. */
data class ShownItem(
    val material: String,
    val name: String?,
    val lore: List<String>,
    val amount: Int,
    val glow: Boolean,
)
