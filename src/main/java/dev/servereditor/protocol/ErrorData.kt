package dev.servereditor.protocol

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

/* ---------------------------- Errors & diagnostics ---------------------------- */

/** Error payload. */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class ErrorData(
    val code: String,
    val message: String,
    // Left out of the encoded output while null.
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val retryAfterMs: Long? = null
)
