package dev.servereditor.protocol

import kotlinx.serialization.Serializable

/**
 * One script folder in the runs tree, with its version subfolders. [current] is the current version,
 * or null when none is set.
 */
@Serializable
data class RunsScript(
    val id: String,
    val current: Int?,
    val live: Int,
    val disabled: Boolean,
    val versions: List<RunsVersion>,
)
