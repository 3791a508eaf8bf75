/*
 * Holds one error entry as immutable data that kotlinx.serialization can encode and decode.
 */
package dev.servereditor.protocol

import kotlinx.serialization.Serializable

/**
 * Only blockId and input may hold null.
 */
@Serializable
data class WireErrorRecord(
    val id: Long,
    val time: Long,
    val lastTime: Long,
    val severity: String,
    val code: String,
    val scriptId: String,
    val version: Int,
    val blockId: String?,
    val input: String?,
    val message: String,
    val count: Int,
)
