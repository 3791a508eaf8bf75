package dev.servereditor.protocol

/** A request that fails with an error code the editor understands. */
class RequestFailure(
    val code: LinkErrorCode,
    message: String,
    val retryable: Boolean = false,
) : RuntimeException(message)
