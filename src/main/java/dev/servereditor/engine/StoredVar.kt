package dev.servereditor.engine

import dev.servereditor.graph.TypeRef

/** A stored variable: the type it holds and how many entries it has. */
data class StoredVar(
    val type: TypeRef,
    val entries: Int,
)
