package dev.servereditor.protocol

import kotlinx.serialization.Serializable

/** A captured error record for a session. */
@Serializable
data class ErrorRecordData(
    val session: String,
    val record: WireErrorRecord
)
