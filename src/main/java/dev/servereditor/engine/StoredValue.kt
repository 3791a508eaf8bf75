package dev.servereditor.engine

/** A value at rest: the type's id and its json body. */
data class StoredValue(
    val type: String,
    val json: String,
)
