package dev.servereditor.graph

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * One node instance.
 *
 * - [inputs]: named sockets. Value = a literal (primitive/map/inlineBlock) or a ref to a
 *   value-block elsewhere in [Script.blocks]. These are the "data wires".
 * - [next]: for a statement in a flow — the id of the next statement in the same sequence.
 * - [slots]: flow-container labeled sub-sequences by slot name ("body", "then", "else", …) →
 *   enclosed first statement id. Allows multiple flows inside one container.
 * - [editor]: presentation only (field layout, widget params).
 */
@Serializable
public data class Block(
    val id: String,
    val type: String,
    val inputs: Map<String, Value> = emptyMap(),
    val next: String? = null,
    val slots: Map<String, String?> = emptyMap(),
    val editor: JsonObject? = null,
)
