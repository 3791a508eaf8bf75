@file:JvmName("MenusKt")

package dev.servereditor.engine

/** `s` with formatting markers removed. */
internal fun plainText(s: String): String {
  // Converted to MiniMessage first; escaped `\<` and `\\` are unescaped after the tags are stripped.
  val mm = toMiniMessage(s)
  // A MiniMessage tag starts with `/`, `!`, `#`, or a letter; a `<` before a space or digit is
  // literal text and survives.
  val marker = Regex("<(?:/|!|#|[A-Za-z])[^<>]*>")
  return mm.replace(marker, "").replace("\\<", "<").replace("\\\\", "\\")
}
