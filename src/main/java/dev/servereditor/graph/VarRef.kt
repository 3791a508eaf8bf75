/*
 * Serializable variable reference: a name and an optional player Value, null by default.
 */
package dev.servereditor.graph

import kotlinx.serialization.Serializable

@Serializable
data class VarRef(val name: String, val player: Value? = null)
