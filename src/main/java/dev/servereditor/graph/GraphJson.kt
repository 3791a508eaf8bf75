/*
 * Decodes scripts and block definitions with one shared Json instance and writes scripts back with
 * it. Both parse methods go through parse, which strips a byte-order mark and turns any decoding
 * IllegalArgumentException into a GraphParseException whose message comes from shortParseError.
 * After decoding, parseScript accepts only format 1, and parseBlockDef reads derived values and
 * checks inputs and requires, so a bad definition fails at load with the block's type in front.
 */
package dev.servereditor.graph

import java.util.Locale
import java.util.regex.PatternSyntaxException

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

/**
 * Reads and writes [Script]s and [BlockDef]s as JSON.
 *
 * Unknown keys are an error rather than ignored.
 */
object GraphJson {

    /**
     * With explicitNulls off, null properties are left out of toJson output, and absent nullable
     * fields decode as null. The pretty-print settings affect only output.
     */
    val json = Json {
        prettyPrint = true
        prettyPrintIndent = "  "
        explicitNulls = false
    }

    /** Throws [GraphParseException] if [text] is not a valid format-1 script. */
    @Throws(GraphParseException::class)
    fun parseScript(text: String): Script {
        // Decoding errors such as unknown keys are thrown before the format is checked.
        val script = parse<Script>(text)
        if (script.format != 1) {
            throw GraphParseException("unsupported format ${script.format} (this plugin reads format 1)")
        }
        return script
    }

    /**
     * A block definition, validated up front so a malformed one fails at load
     * with the block named first.
     */
    fun parseBlockDef(text: String): BlockDef {
        val def = parse<BlockDef>(text)
        try {
            // Read so that a malformed version fails here.
            def.minVersion
            def.inputs.forEach { input -> input.options?.forEach { it.minVersion } }
            def.inputs.forEach { i ->
                try {
                    i.patternRegex
                } catch (e: PatternSyntaxException) {
                    throw IllegalArgumentException(
                        "input '${i.key}': pattern '${i.pattern}' is not a valid regular expression (${e.description})",
                        e,
                    )
                }
                // Inputs without a regionSource skip the checks below; return@forEach moves on to
                // the next input rather than leaving the method.
                val source = i.regionSource ?: return@forEach
                require(i.namesRegion) { "input '${i.key}': regionSource needs namesRegion" }
                require(source in RegionSource.ALL) {
                    "input '${i.key}': unknown regionSource '$source' (one of ${RegionSource.ALL.sorted().joinToString()})"
                }
            }
            // Each required name must be a known integration.
            def.requires?.forEach { name ->
                require(name in Integrations.NAMES) { "requires names '$name', which is not an integration (one of ${Integrations.NAMES.joinToString()})" }
            }
        } catch (e: IllegalArgumentException) {
            // Each require above throws IllegalArgumentException, so it lands here, e.g. "block
            // 'x': input 'k': regionSource needs namesRegion".
            throw GraphParseException("block '${def.type}': ${e.message}", e)
        }
        return def
    }

    fun toJson(script: Script): String = json.encodeToString(Script.serializer(), script)

    /**
     * Strips a leading byte-order mark and decodes; a decoding failure becomes a
     * [GraphParseException] with a short, positioned message.
     */
    @Throws(GraphParseException::class)
    private inline fun <reified T> parse(fileText: String): T {
        // The stripped text is what gets passed to shortParseError, so offsets and columns count
        // from after the mark.
        val text = fileText.removePrefix("\uFEFF")
        return try {
            json.decodeFromString<T>(text)
        } catch (error: IllegalArgumentException) {
            val raw = error.message ?: "invalid JSON"
            // The unshortened message is kept as the third argument.
            throw GraphParseException(shortParseError(text, raw), error, raw)
        }
    }

    /** Rewords the first line of a kotlinx.serialization error as "line L, col C: what where". */
    internal fun shortParseError(text: String, raw: String): String {
        if (text.isBlank()) return "the file is empty"
        val first = raw.lineSequence().first()
        // If there is no "at offset N" but the message mentions 'EOF', the offset is the text
        // length, which points at the end of the file.
        val offset = Regex("at offset (\\d+)").find(first)?.groupValues?.get(1)?.toInt()
            ?: text.length.takeIf { "'EOF'" in first }
        // For example, "at path: $.inputs[0].key" gives "inputs[0].key".
        val path = Regex("at path:? \\$(\\S*)").find(first)?.groupValues?.get(1)?.removePrefix(".")
        val said = Regex("\\s*at path:? \\$.*$").replace(
            Regex("^Unexpected JSON token at offset \\d+: ").replace(first, ""),
            "",
        )

        fun quoted(r: String): String? = Regex(r).find(said)?.groupValues?.get(1)

        val what = when {
            "'EOF'" in said -> "the file ends too early"
            said.startsWith("Expected start of the object") -> "expected an object"
            said.startsWith("Expected start of the array") -> "expected a list"
            "numeric literal" in said -> "expected a number"
            said.startsWith("Encountered an unknown key") -> "unknown field '${quoted("key '([^']*)'")}'"
            said.startsWith("Field '") -> "missing field '${quoted("Field '([^']*)'")}'"
            "does not contain element with name" in said -> "'${quoted("name '([^']*)'")}' is not allowed here"
            said.startsWith("Deserialization failed because of '") ->
                said.substringAfter("because of '").substringBefore("' exception")
            ", but got " in said || ", but had " in said ->
                "unexpected '" + said.substringAfter(", but ").drop(4).removeSuffix(" instead").trim('\'') + "'"
            else -> said.replaceFirstChar { it.lowercase(Locale.ROOT) }
        }
        // Only a trailing identifier counts, so a path ending in "[0]" gives null and takes the "
        // in $path" branch.
        val field = path?.let { Regex("\\.?([A-Za-z_]+)$").find(it)?.groupValues?.get(1) }
        val where = when {
            field != null && what.startsWith("unexpected") -> " after '$field'"
            // Messages starting "missing" or "unknown field" already name their field, so they
            // fall through to the path branch.
            field != null && !what.startsWith("missing") && !what.startsWith("unknown field") -> " for '$field'"
            !path.isNullOrEmpty() -> " in $path"
            else -> ""
        }
        val at = offset?.let {
            val before = text.substring(0, minOf(it, text.length))
            "line ${before.count { c -> c == '\n' } + 1}, col ${it - before.lastIndexOf('\n')}: "
        } ?: ""
        return at + what + where
    }
}
