@file:JvmName("MenusKt")

package dev.servereditor.engine

/** `s` with formatting markers removed. */
internal fun plainText(s: String): String {
  // Converted to MiniMessage first; escaped `\<` and `\\` are unescaped as the tags are stripped, so an
  // escaped tag stays literal text.
  val mm = toMiniMessage(s)
  // A MiniMessage tag starts with `/`, `!`, `#`, or a letter; a `<` before a space or digit is
  // literal text and survives.
  val marker = Regex("""\\([\\<])|<(?:/|!|#|[A-Za-z])[^<>]*>""")
  return mm.replace(marker) { it.groupValues[1] }
}
