package dev.servereditor.protocol

/**
 * Whether a push or delete may replace the file: the editor must have seen the
 * current file ([base] equal to [current], both null for a new file), or force it.
 */
object ConflictRule {
    fun allows(base: String?, current: String?, force: Boolean): Boolean = force || base == current
}
