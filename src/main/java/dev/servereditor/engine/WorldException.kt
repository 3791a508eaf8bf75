package dev.servereditor.engine

/**
 * An error a script author can fix, as opposed to a crash in the runtime.
 */
class WorldException(
    message: String,
    /** The input the error is about, when the message does not already say. */
    val input: String? = null,
) : Exception(message)
