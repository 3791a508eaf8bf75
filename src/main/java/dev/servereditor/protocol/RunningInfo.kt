package dev.servereditor.protocol

import kotlinx.serialization.Serializable

/** The loaded copy of a script. */
@Serializable
data class RunningInfo(val version: Int, val sha256: String)
