package dev.servereditor.graph

/**
 * A piece of a text line: either plain text or a named variable.
 */
sealed interface TextPart {
    /**
     * Sealed, so a when over TextPart needs no else branch.
     */
    data class Plain(val text: String) : TextPart
    data class Var(val name: String) : TextPart
}
