package dev.servereditor.graph

/** A script or block definition that cannot be read; [raw] is the parser's own text, if any. */
class GraphParseException(
    message: String,
    cause: Throwable? = null,
    val raw: String? = null,
) : Exception(message, cause)
