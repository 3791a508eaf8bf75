package dev.servereditor.protocol

import kotlinx.serialization.Serializable

/** The error records a session holds, sent after hello. */
@Serializable
data class ErrorsSnapshotData(
    val session: String,
    val records: List<WireErrorRecord>,
)
