package dev.servereditor.protocol

import kotlinx.serialization.Serializable

/** The live-run limits per script and per player. */
@Serializable
data class RunCaps(val perScript: Int, val perPlayer: Int)
