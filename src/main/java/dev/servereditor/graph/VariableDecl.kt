/*
 * Serializable variable declaration whose type goes through TypeRefSerializer and whose default
 * holds raw JSON or null.
 */
package dev.servereditor.graph

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class VariableDecl(
    val name: String,
    val scope: VarScope,
    @Serializable(with = TypeRefSerializer::class)
    val type: TypeRef,
    val default: JsonElement? = null,
)
