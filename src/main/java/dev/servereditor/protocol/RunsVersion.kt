package dev.servereditor.protocol

import kotlinx.serialization.Serializable

/** One version subfolder of a script with its run counts. */
@Serializable
data class RunsVersion(
    val version: Int,
    val paused: Int,
    val yielded: Int,
    val loading: Int,
    val pending: Int,
)
