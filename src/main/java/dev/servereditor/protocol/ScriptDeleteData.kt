package dev.servereditor.protocol

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.Serializable

/**
 * baseSha256 has no default, so decoding requires its key, even when null.
 */
@Serializable
data class ScriptDeleteData(
    val id: String,
    val baseSha256: String?,
    // Only written when set, so a non-forced delete omits the field
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val force: Boolean = false
)
