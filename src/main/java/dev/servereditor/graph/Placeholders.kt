package dev.servereditor.graph

/** `{name}` placeholders in script texts. */
object Placeholders {

    /** Splits [text] into plain parts and `{name}` parts; throws [IllegalArgumentException] on unbalanced braces. */
    fun parse(text: String): List<TextPart> {
        val parts = mutableListOf<TextPart>()
        var i = 0
        while (i < text.length) {
            val open = text.indexOf('{', i)
            if (open < 0) {
                parts += TextPart.Plain(text.substring(i))
                break
            }
            if (open > i) parts += TextPart.Plain(text.substring(i, open))
            val close = text.indexOf('}', open + 1)
            val nested = text.indexOf('{', open + 1)
            require(close >= 0 && (nested < 0 || nested > close)) {
                "'{' at character ${open + 1} is not closed by '}'"
            }
            val name = text.substring(open + 1, close).trim()
            require(name.isNotEmpty()) { "'{}' at character ${open + 1} names nothing" }
            parts += TextPart.Var(name)
            i = close + 1
        }
        return parts
    }

    /** Whether `{…}` in a literal of [inp] is filled: prose texts only, not names or ids. */
    fun appliesTo(inp: InputDef?, t: TypeRef): Boolean {
        if (inp == null) return false
        if (t.base != ValueType.TEXT && !(t.base == ValueType.LIST && t.of == ValueType.TEXT)) return false
        return inp.options == null && inp.registry == null && inp.namesVariable == null &&
            !inp.namesRegion && !inp.namesMenu
    }
}
