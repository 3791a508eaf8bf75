/*
 * Holds a serializable script-change record; request, hash, size and text may be null.
 */
package dev.servereditor.protocol

import kotlinx.serialization.Serializable

@Serializable
data class ScriptChangedData(
    val id: String,
    val origin: String,
    val request: String?,
    val sha256: String?,
    val size: Long?,
    val text: String?
)
