package dev.servereditor.protocol.client

import dev.servereditor.protocol.LoadIssue

/** Runtime state of one script: version, content hash, disabled flag and load issues. */
data class ScriptRuntime(
    val id: String,
    val version: Int?,
    val sha256: String?,
    val disabled: Boolean,
    val issues: List<LoadIssue>,
)
