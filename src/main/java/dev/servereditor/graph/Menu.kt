package dev.servereditor.graph

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/** A custom GUI menu declared in the graph. */
@Serializable
data class Menu(
    val id: String,
    val title: String = "",
    val rows: Int,
    val slots: List<MenuSlot> = emptyList(),
    val fill: MenuItem? = null,
    val border: MenuItem? = null,
    /** Editor layout data, kept as raw JSON. */
    val editor: JsonObject? = null,
)
