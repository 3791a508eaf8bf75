package dev.servereditor.graph

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * A graph trigger of a given [type], with its [inputs] and an optional [entry] node.
 */
@Serializable
data class Trigger(
    val id: String,
    val type: String,
    val inputs: Map<String, Value> = emptyMap(),
    val entry: String? = null,
    val editor: JsonObject? = null,
)
