package dev.servereditor.engine

// Escapes a value placed in a MiniMessage text, so it picks up no tags or legacy codes.
internal object MiniMessageEscape : (String) -> String {
    /**
     * Every value goes through escapeValue, the same escaping that list items get.
     */
    override fun invoke(s: String): String = escapeValue(s)
}
