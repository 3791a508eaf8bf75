package dev.servereditor.engine

/** A failure a script's author can fix, raised while a block runs or a script loads. */
class ScriptError(
    val code: ErrorCode,
    message: String,
    val blockId: String? = null,
    val input: String? = null,
) : Exception(message)
