package dev.servereditor.protocol

import kotlinx.serialization.Serializable

/** The body of `reload.cancel.result`: what each script's reload did, and how many runs were canceled. */
@Serializable
data class ReloadCancelData(val scripts: List<LoadReport>, val canceled: Int)
