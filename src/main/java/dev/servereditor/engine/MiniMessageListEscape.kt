package dev.servereditor.engine

// Escapes a value placed in each MiniMessage text of a list, so it picks up no tags or legacy codes.
internal object MiniMessageListEscape : (String) -> String {
    /**
     * Each list item is escaped on its own, exactly like a single value.
     */
    override fun invoke(s: String): String = escapeValue(s)
}
