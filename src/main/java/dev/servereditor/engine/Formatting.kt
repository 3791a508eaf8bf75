package dev.servereditor.engine

/** Legacy color codes (`&` + code) -> MiniMessage colors. */
private val LEGACY_COLORS = mapOf(
    '0' to "black", '1' to "dark_blue", '2' to "dark_green", '3' to "dark_aqua",
    '4' to "dark_red", '5' to "dark_purple", '6' to "gold", '7' to "gray",
    '8' to "dark_gray", '9' to "blue", 'a' to "green", 'b' to "aqua",
    'c' to "red", 'd' to "light_purple", 'e' to "yellow", 'f' to "white"
)

/** Legacy formatting codes -> MiniMessage formatting tags. */
private val LEGACY_FORMATS = mapOf(
    'k' to "obfuscated", 'l' to "bold", 'm' to "strikethrough",
    'n' to "underlined", 'o' to "italic", 'r' to "reset"
)

/**
 * Only <, then /, !, # or a letter, with no inner < or >, counts as a tag; <3 stays text.
 */
private val MINI_TAG = Regex("""<(?:/|!|#|[A-Za-z])[^<>]*>""")

private fun Char.isHex() = this in '0'..'9' || this in 'a'..'f' || this in 'A'..'F'

/**
 * Convert a string that may use legacy `&` codes or `&#rrggbb` into MiniMessage.
 * Already-MiniMessage parts pass through untouched (tags matched against a strict
 * pattern), and a backslash-escaped `\&` stays a literal `&`.
 */
fun toMiniMessage(s: String): String {
    val out = StringBuilder(s.length + 16)
    var i = 0
    while (i < s.length) {
        val c = s[i]
        // A trailing lone backslash fails this check and is copied at the end as plain text.
        if (c == '\\' && i + 1 < s.length) {
            // `\&` drops the backslash and yields a plain `&` that is not read as a
            // legacy code; any other escape is copied as is.
            if (s[i + 1] == '&') out.append('&')
            else out.append(c).append(s[i + 1])
            i += 2
            continue
        }
        if (c == '<') {
            val m = MINI_TAG.matchAt(s, i)
            if (m != null) { out.append(m.value); i += m.value.length; continue }
            out.append(c); i++; continue
        }
        // `&#rrggbb` becomes a hex tag, preceded by `<reset>` so it overrides
        // rather than inherits a prior color.
        if (c == '&' && i + 7 < s.length && s[i + 1] == '#' && (2..7).all { s[i + it].isHex() }) {
            out.append("<reset><#").append(s.substring(i + 2, i + 8).lowercase()).append('>')
            i += 8; continue
        }
        // Case-insensitive: &C and &c both give <reset><red>.
        if (c == '&' && i + 1 < s.length && LEGACY_COLORS.containsKey(s[i + 1].lowercaseChar())) {
            out.append("<reset><").append(LEGACY_COLORS.getValue(s[i + 1].lowercaseChar())).append('>')
            i += 2; continue
        }
        // Formats get no <reset>, so &c&l stays red and bold; &r maps to a plain <reset>.
        if (c == '&' && i + 1 < s.length && LEGACY_FORMATS.containsKey(s[i + 1].lowercaseChar())) {
            out.append('<').append(LEGACY_FORMATS.getValue(s[i + 1].lowercaseChar())).append('>')
            i += 2; continue
        }
        out.append(c); i++
    }
    return out.toString()
}

/**
 * Escape a leaf value so it renders literally as given. With `\`, `<` and `&`
 * backslash-escaped, MiniMessage's parser treats the string as all text, so a
 * value never picks up tags or legacy codes.
 */
fun escapeValue(s: String): String = s.replace("\\", "\\\\").replace("<", "\\<").replace("&", "\\&")
