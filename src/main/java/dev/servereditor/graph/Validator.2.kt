package dev.servereditor.graph

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull

// --- literal validation ---

private val NUM: String = "a number"

private data class Field(val what: String, val required: Boolean = false, val ok: (JsonElement) -> Boolean)

private val LOCATION_FIELDS = mapOf(
    "x" to Field(NUM, required = true) { isNum(it) },
    "y" to Field(NUM, required = true) { isNum(it) },
    "z" to Field(NUM, required = true) { isNum(it) },
    "world" to Field("text") { isText(it) },
    "yaw" to Field(NUM) { isNum(it) },
    "pitch" to Field(NUM) { isNum(it) },
)

private val ITEM_FIELDS = mapOf(
    "material" to Field("text", required = true) { isText(it) },
    "name" to Field("text") { isText(it) },
    "amount" to Field(NUM) { isNum(it) },
    "lore" to Field("a list of text") { it is JsonArray && it.all { e -> isText(e) } },
)

private fun isNum(el: JsonElement) = el is JsonPrimitive && !el.isString && el.doubleOrNull != null

private fun isBool(el: JsonElement) = el is JsonPrimitive && !el.isString && el.booleanOrNull != null

private fun isText(el: JsonElement) = el is JsonPrimitive && el.isString

private fun objectError(el: JsonElement, fields: Map<String, Field>): String? {
    if (el !is JsonObject) return "expected an object"
    for (k in el.keys) if (k !in fields) return "unknown field '$k'"
    for ((k, f) in fields) {
        val present = el[k]
        if (present == null) {
            if (f.required) return "missing '$k'"
        } else if (!f.ok(present)) {
            return "'$k' must be ${f.what}"
        }
    }
    return null
}

/** The error message for a literal of [t] as [el], or null. Enforces the
 *  constraints of [inp] when it is given. */
fun literalError(el: JsonElement, t: TypeRef, inp: InputDef?): String? = when (t.base) {
    ValueType.NUMBER -> {
        if (!isNum(el)) "expected a number" else {
            val v = (el as JsonPrimitive).doubleOrNull!!
            val min = inp?.min
            val max = inp?.max
            when {
                min != null && v < min -> "must be at least $min"
                max != null && v > max -> "must be at most $max"
                else -> null
            }
        }
    }
    ValueType.TEXT -> {
        if (!isText(el)) "expected text"
        else if (inp != null) textRuleError((el as JsonPrimitive).content, inp) else null
    }
    ValueType.BOOLEAN -> if (isBool(el)) null else "expected true or false"
    ValueType.LOCATION -> objectError(el, LOCATION_FIELDS)
    ValueType.ITEM -> objectError(el, ITEM_FIELDS)
    ValueType.LIST -> {
        if (el !is JsonArray) "expected a list" else {
            val of = t.of
            if (of == null) null
            else el.withIndex().firstNotNullOfOrNull { (i, e) ->
                literalError(e, TypeRef(of), null)?.let { "item $i: $it" }
            }
        }
    }
    else -> "${t.base.id} cannot be a literal"
}

/** The first violated text rule of [inp] as a message, or null. */
fun textRuleError(text: String, inp: InputDef): String? {
    val what = inp.name.lowercase()
    val minLength = inp.minLength
    val maxLength = inp.maxLength
    val patternRegex = inp.patternRegex
    return when {
        minLength != null && text.length < minLength ->
            if (text.isEmpty()) "$what must not be empty" else "$what must be at least ${characterCount(minLength)}"
        maxLength != null && text.length > maxLength ->
            "$what must be at most ${characterCount(maxLength)}"
        patternRegex != null && !patternRegex.matches(text) -> {
            val shown = if (text.length > 40) text.take(40) + "\u2026" else text
            "$what '$shown' ${describePattern(inp.pattern!!)}"
        }
        else -> null
    }
}

/** A plain-English form of an input's pattern: a bracket set becomes "may only
 *  use A-Z a-z 0-9 - _". */
private fun describePattern(p: String): String {
    val m = Regex("\\[([^\\]\\\\^]+)]\\*").matchEntire(p)
    if (m != null) {
        val cls = m.groupValues[1]
        return "may only use " + Regex("[A-Za-z0-9]-[A-Za-z0-9]|.")
            .findAll(cls).joinToString(" ") { it.value }
    }
    return "must match $p"
}

private fun characterCount(n: Int) = if (n == 1) "1 character" else "$n characters"
