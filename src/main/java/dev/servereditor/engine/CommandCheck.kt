package dev.servereditor.engine

/**
 * Tells which of the server's commands a name runs; null when there is none.
 */
fun interface CommandCheck {
    /**
     * Returns who runs the command called [name], or null when no command has that name.
     */
    fun owner(name: String): String?
}
