package dev.servereditor.paper

import java.io.File
import java.util.Locale
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import net.kyori.adventure.key.Key
import net.kyori.adventure.text.Component
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer
import net.kyori.adventure.translation.GlobalTranslator
import net.kyori.adventure.translation.Translatable
import org.bukkit.Keyed
import org.bukkit.Material

/**
 * The JSON format of the registry dumps and their staleness detection.
 */
object RegistryDump {

    /** The id a script writes for a registry value: a path containing a `.` stays as-is, any other path is uppercased. */
    fun scriptId(path: String): String = if (path.contains('.')) path else path.uppercase(Locale.ROOT)

    /** Title Case fallback: tokens separated by `.`, `_`, `/` or `:` are lowercased, capitalized and joined by a space. */
    fun titleCase(path: String): String = path
        .split('.', '_', '/', ':')
        .filter { it.isNotEmpty() }
        .joinToString(" ") { w -> w.lowercase(Locale.ROOT).replaceFirstChar { it.titlecase(Locale.ROOT) } }

    /**
     * A value of a dumped registry: `id` is the [scriptId], `name` the English display name,
     * `item` whether the value is a non-legacy Bukkit `Material` that is an item.
     */
    data class Entry(val id: String, val name: String, val item: Boolean = false)

    /** The English display name of a Translatable value; `null` if not Translatable, blank, or the translation is the key itself. */
    private fun translated(v: Keyed): String? {
        if (v !is Translatable) return null
        val key = v.translationKey() ?: return null
        val s = PlainTextComponentSerializer.plainText()
            .serialize(GlobalTranslator.render(Component.translatable(key), Locale.US))
        /**
         * A result equal to the key is treated as having no English translation, so the titleCase
         * fallback is used.
         */
        return s.takeIf { it.isNotBlank() && it != key }
    }

    /**
     * Dumps the `minecraft:` values of a registry. Values whose `key()` throws, other namespaces and
     * legacy materials are skipped. The name is the English translation (not tried for paths containing
     * a `.`), else the [titleCase] of the key path; if several entries share a name, each of them gets
     * the [titleCase] of its id instead. The result is distinct by id and sorted by id.
     */
    fun dump(hint: String): List<Entry> = PaperRegistries.entries(hint).mapNotNull { v ->
        val k = try { v.key() } catch (_: RuntimeException) { return@mapNotNull null }
        if (k.namespace() != Key.MINECRAFT_NAMESPACE) return@mapNotNull null
        if (v is Material && v.isLegacy) return@mapNotNull null
        val path = k.value()
        // Paths containing a `.` always use titleCase; for example, "oak_log" becomes "Oak Log".
        val name = if (!path.contains('.')) translated(v) ?: titleCase(k.value()) else titleCase(k.value())
        Entry(scriptId(k.value()), name, v is Material && v.isItem)
    }
        .distinctBy { it.id }
        .sortedWith(EntriesById())
        .let { values ->
            val dups = values.groupBy { it.name }.filterValues { it.size > 1 }.keys
            // Names are made unique only after distinctBy, so only distinct ids are grouped here.
            // Every entry in a shared-name group is renamed, not just the later ones. For example,
            // two values both named "Stone" become the titleCase of their ids, such as "STONE"
            // becoming "Stone".
            values.map { if (it.name in dups) it.copy(name = titleCase(it.id)) else it }
        }

    /** Dump file under `registries/<version>/<hint>.json` in [docs]. */
    fun file(docs: File, version: String, hint: String): File = File(docs, "registries/$version/$hint.json")

    /**
     * Canonical, diff-friendly rendering: one object line per value, fixed field order.
     * `"item": true` is written only for item values.
     */
    fun render(hint: String, version: String, values: List<Entry>): String = buildString {
        append("{\n  \"registry\": ").append(quote(hint))
        append(",\n  \"version\": ").append(quote(version)).append(",\n  \"values\": [\n")
        values.forEachIndexed { i, v ->
            append("    {\"id\": ").append(quote(v.id)).append(", \"name\": ").append(quote(v.name))
            if (v.item) append(", \"item\": true")
            // The comma is omitted after the last object so the array stays valid JSON. An empty
            // list renders as an empty array.
            append(if (i == values.lastIndex) "}\n" else "},\n")
        }
        append("  ]\n}\n")
    }

    /** Parses a rendered dump. */
    fun parse(text: String): List<Entry> {
        val arr = Json.parseToJsonElement(text).jsonObject["values"]!!.jsonArray
        return arr.map {
            val o = it.jsonObject
            Entry(
                o["id"]!!.jsonPrimitive.content,
                o["name"]!!.jsonPrimitive.content,
                o["item"]?.jsonPrimitive?.booleanOrNull == true,
            )
        }
    }

    /**
     * Staleness of the committed dump: `null` if its CRLF-normalized text equals the fresh rendering;
     * otherwise the reason—missing, unreadable, or the added, removed and changed ids (name or item flag),
     * falling back to a formatting difference.
     */
    fun staleReason(committed: File, hint: String, version: String, values: List<Entry>): String? {
        if (!committed.isFile) return "missing"
        // Line endings are normalized so that a checkout with CRLF endings is not reported as
        // stale.
        val text = committed.readText().replace("\r\n", "\n")
        // This is an exact text match, so a different version string, entry order or spacing
        // counts as stale even when the values are equal.
        if (text == render(hint, version, values)) return null
        val old = try {
            parse(text).associateBy { it.id }
        } catch (e: Exception) {
            // The message is cut to 80 characters to keep the reason on one short line. Null
            // checks, non-object JSON and syntax errors all end up here.
            return "unreadable (${e.message?.take(80)})"
        }
        val new = values.associateBy { it.id }
        val added = new.keys - old.keys
        val removed = old.keys - new.keys
        // Entry is a data class, so this compares id, name and item together.
        val changed = (new.keys intersect old.keys).filter { new[it] != old[it] }
        return listOfNotNull(
            "added: ${added.sorted().take(4).joinToString(", ")}"
                .takeIf { added.isNotEmpty() }?.let { if (added.size > 4) "$it, ... (${added.size} in all)" else it },
            "removed: ${removed.sorted().take(4).joinToString(", ")}"
                .takeIf { removed.isNotEmpty() }?.let { if (removed.size > 4) "$it, ... (${removed.size} in all)" else it },
            "changed: ${changed.sorted().take(3).joinToString(", ") { id -> "$id '${old[id]?.name}' -> '${new[id]?.name}'${if (old[id]?.item != new[id]?.item) " (item flag)" else ""}" }}"
                .takeIf { changed.isNotEmpty() }?.let { if (changed.size > 3) "$it, ... (${changed.size} in all)" else it },
        ).joinToString("; ").ifEmpty { "formatting differs (version or layout)" }
    }

    // A JSON string literal, escaped as needed.
    private fun quote(s: String): String = JsonPrimitive(s).toString()
}
