package dev.servereditor.protocol

import kotlinx.serialization.Serializable

/** A validation issue of a script, as the editor reads it. */
@Serializable
data class LoadIssue(
    val severity: String,
    val code: String,
    val scriptId: String,
    val message: String,
    val blockId: String?,
    val input: String?,
    val slot: String?,
)
