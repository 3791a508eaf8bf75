package dev.servereditor.graph

import kotlinx.serialization.Serializable

/** A value a trigger or a slot puts in scope. */
@Serializable
data class ProvideDef(val name: String, val type: TypeRef, val optional: Boolean = false)
