package dev.servereditor.graph

import kotlinx.serialization.json.JsonElement

/**
 * A named field, whether it must be present, and a check of its value.
 */
internal class Field(
    val what: String,
    val required: Boolean = false,
    val ok: (JsonElement) -> Boolean,
)
