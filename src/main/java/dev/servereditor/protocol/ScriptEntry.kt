/*
 * Serializable script record keyed by id; file and running details may each be null.
 */
package dev.servereditor.protocol

import kotlinx.serialization.Serializable

@Serializable
data class ScriptEntry(
    val id: String,
    val file: FileInfo?,
    val running: RunningInfo?,
    val disabled: Boolean,
    val issues: List<LoadIssue>
)
