package dev.servereditor.engine

import dev.servereditor.graph.Severity
import kotlinx.serialization.Serializable

/** A Script Engine runtime error record. [count] is the number of occurrences held by this record. */
@Serializable
data class ErrorRecord(
    val id: Long,
    val time: Long,
    val lastTime: Long,
    val severity: Severity,
    val code: ErrorCode,
    val scriptId: String,
    val version: Int,
    val blockId: String?,
    val input: String?,
    val message: String,
    val count: Int,
)
