/*
 * Serializable payload carrying a script id, its text and a sha256 string.
 */
package dev.servereditor.protocol

import kotlinx.serialization.Serializable

@Serializable
data class ScriptGetData(
    val id: String,
    val sha256: String,
    val text: String
)
