package dev.servereditor.graph

import kotlinx.serialization.Serializable

/** The variable an input names must have this scope and type; null means any. */
@Serializable
data class NamesVariable(val scope: VarScope? = null, val type: TypeRef? = null)
