package dev.servereditor.engine

/**
 * External-plugin placeholder support (PlaceholderAPI / MiniPlaceholders-style
 * `%identifier_param%`), kept platform-free with the lookup injected.
 *
 * Resolved `%...%` values are substituted raw, but their `§x§R§R…` hex codes are
 * converted to the single `&#rrggbb` form, and every remaining `§` is flattened
 * to `&`. `sanitize` never converts `<` into tags, so a `%player_name%` of
 * `<blue>` still renders as literal chars.
 */
object ExternalPlaceholders {
    /** `identifier` then `_params` (params may contain anything but `%` and whitespace). */
    val TOKEN = Regex("""%[A-Za-z0-9]+_[^%\s]+%""")

    fun hasAny(text: String): Boolean = TOKEN.containsMatchIn(text)

    /**
     * Replace every `%identifier_params%` in [text] by [lookup]`(token)`. The lookup
     * returns the resolved value, or null to keep the token as it is. Resolved values
     * are [sanitize]d. Fast path: no `%`, no work.
     */
    fun resolve(text: String, lookup: (String) -> String?): String {
        if (!text.contains('%')) return text
        // Regex replace does not rescan inserted text, so a resolved value that contains another
        // %token% stays literal.
        return TOKEN.replace(text) { m -> lookup(m.value)?.let { sanitize(it) } ?: m.value }
    }

    /**
     * Make a resolved value safe to drop into an already-compiled MiniMessage
     * program: `§x§R§R§G§G§B§B` (or the same with `&`) -> `&#rrggbb`, every
     * remaining `§` -> `&`, and `\`/`<` backslash-escaped so the value can never
     * open a MiniMessage tag or close an open one.
     */
    fun sanitize(raw: String): String {
        // Hex runs collapse before flattening, so §x§F§F§8§8§0§0 becomes &#ff8800 rather than
        // seven separate & codes.
        var s = HEX.replace(raw) { m ->
            val hex = m.groupValues[1].filter { it != '§' && it != '&' }.lowercase()
            "&#$hex"
        }
        s = s.replace('\u00A7', '&')
        // Backslashes are doubled first so the escapes added for < are not doubled again; & stays
        // unescaped so converted color codes still apply.
        return s.replace("\\", "\\\\").replace("<", "\\<")
    }

    // `§` or `&`, then x, then six `§X` / `&X` pairs.
    private val HEX = Regex("""[&§][xX]((?:[&§][0-9a-fA-F]){6})""")
}
