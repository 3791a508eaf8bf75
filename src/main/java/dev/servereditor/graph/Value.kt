package dev.servereditor.graph

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/** A value input: a literal, a block, a provided value or a variable. */
@Serializable
data class Value(
    /** A constant. */
    val literal: JsonElement? = null,
    val block: String? = null,
    val provided: String? = null,
    /** A variable reference. */
    val variable: VarRef? = null,
)
