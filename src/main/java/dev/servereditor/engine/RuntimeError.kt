/*
 * Holds a script failure's error code, location and message, and formats them as one readable
 * line.
 */
package dev.servereditor.engine

/** Error raised while running a script. */
data class RuntimeError(
    val code: ErrorCode,
    val scriptId: String,
    val version: Int,
    val blockId: String?,
    val input: String?,
    val message: String,
) {
    override fun toString(): String {
        // A null block or input adds nothing, so the prefix shrinks to the script and version.
        val at = if (blockId != null) " block '$blockId'" else ""
        val inp = if (input != null) " input '$input'" else ""
        return "script '$scriptId' v$version$at$inp: $message ($code)"
    }
}
