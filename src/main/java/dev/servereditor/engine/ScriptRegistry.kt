package dev.servereditor.engine

import dev.servereditor.graph.BlockRegistry
import dev.servereditor.graph.GraphJson
import dev.servereditor.graph.GraphParseException
import dev.servereditor.graph.InputDef
import dev.servereditor.graph.Issue
import dev.servereditor.graph.IssueCode
import dev.servereditor.graph.MenuItem
import dev.servereditor.graph.Placeholders
import dev.servereditor.graph.Script
import dev.servereditor.graph.ServerVersion
import dev.servereditor.graph.Severity
import dev.servereditor.graph.TextPart
import dev.servereditor.graph.TypeRef
import dev.servereditor.graph.Validator
import dev.servereditor.graph.ValueType
import dev.servereditor.graph.VarScope

import java.io.File
import java.security.MessageDigest

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Holds the loaded scripts of the editor and turns file text into something running:
 * parse → validate (reachability and inputs) → type check (and build meaning) →
 * version + persist. Failures never wipe out a script that is already running —
 * the old one keeps running, the error goes on the result.
 */
class ScriptRegistry(
    private val defs: BlockRegistry,
    target: ServerVersion,
    private val saved: SavedVariables? = null,
    /**
     * Which command the server knows for a name; null = free. Exactly one command
     * may listen to each name — the editor's own scripts are checked directly;
     * other plugins' commands come from this check.
     */
    private val commandCheck: CommandCheck = CommandCheck { null },
    /** The level of the heaviest possible blast on THIS server: no explosion may promise more. */
    explosionMaxPower: Double = Validator.DEFAULT_EXPLOSION_MAX_POWER,
    /** Which of the editor's own regions the server knows. */
    private val regionCheck: RegionCheck = RegionCheck { true },
    /** Which other plugins the server runs; see [IntegrationCheck]. */
    private val integrations: IntegrationCheck = IntegrationCheck.ALL_READY,
    /** WorldGuard region names when it runs (otherwise null): such a region
     *  may legitimately not exist yet — a warning instead of an error. */
    private val worldGuardRegions: () -> RegionCheck? = { null },
    /** The reason money cannot be used; null when it works. */
    private val moneyProblem: () -> String? = { null },
    /** Which registry ids the server knows — used to check materials
     *  and other ids by name. */
    private val registryCheck: RegistryCheck,
) {
    /**
     * A loaded script with the text it came from (so running texts can be
     * shown or compared).
     */
    private class Entry(val text: String, val script: LoadedScript)

    private val entries = mutableMapOf<String, Entry>()
    /** Version and fingerprint of the last loaded text, per script id —
     *  survives unloading, so the number does not jump back. */
    private val lastVersion = HashMap<String, ScriptVersion>()
    private val validator = Validator(defs, target, explosionMaxPower)

    fun current(id: String): LoadedScript? = entries[id]?.script
    fun text(id: String): String? = entries[id]?.text
    val loaded: List<LoadedScript> get() = entries.values.map { it.script }

    /**
     * Reads a script from its text. [id] is the intended id (usually the file name) —
     * it must match the id of the script.
     * A file is "for the server" when parsing + validation + typing succeed;
     * otherwise the old version of this id keeps running (or there is none at all).
     *
     * Identical text as the loaded version is a no-op: the version stays the same
     * and nothing is persisted again.
     */
    fun load(id: String, text: String): LoadResult {
        val existing = entries[id]
        // Identical text returns before parsing, so the version and saved data stay untouched.
        if (existing != null && existing.text == text) {
            return LoadResult(id, emptyList(), existing.script, changed = false)
        }

        val parsed = try {
            GraphJson.parseScript(text)
        } catch (e: GraphParseException) {
            // The raw text from the parser travels along as parseDetail.
            return loadFailed(
                id, existing,
                listOf(Issue(Severity.ERROR, IssueCode.PARSE_ERROR, e.message ?: "invalid JSON")),
                e.raw,
            )
        }
        // The id inside the file must equal the intended id, usually the file name.
        if (parsed.id != id) {
            return loadFailed(
                id, existing,
                listOf(Issue(
                    Severity.ERROR, IssueCode.BAD_ID,
                    "Rename this file to ${parsed.id}.json (or change its id)",
                )),
                null,
            )
        }

        // This is mutable so the server-side checks can append to it.
        val validation = validator.validate(parsed).toMutableList()
        // Unreachable blocks never run, so they are skipped by the server-side checks;
        // most of those only run once the graph itself has no errors.
        val skip = validation.filter { it.code == IssueCode.UNREACHABLE }.mapNotNull { it.blockId }.toSet()
        validation += integrationIssues(parsed, skip)
        validation += moneyIssues(parsed, skip)
        // These checks run only once the graph itself is free of errors, so they can rely on a
        // well-formed script.
        if (validation.none { it.severity == Severity.ERROR }) {
            validation += registryIssues(parsed, skip)
            validation += regionIssues(parsed, skip)
            validation += worldGuardRegionIssues(parsed, skip)
            validation += savedTypeIssues(parsed)
            validation += commandIssues(parsed)
        }
        // Warnings alone never stop a load.
        if (validation.any { it.severity == Severity.ERROR }) {
            return loadFailed(id, existing, validation, rawJson = null)
        }

        // Lowercase hex of SHA-256 over the UTF-8 bytes, always 64 characters.
        val sha = MessageDigest.getInstance("SHA-256")
            .digest(text.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
        // A renamed script continues the version history of its old id, unless
        // its own id already has one.
        val own = lastVersion[id] ?: saved?.scriptVersion(id)
        // The old id's history is taken over only when this id has none of its own and the old id
        // is loaded, remembered or saved.
        val inherit = parsed.renamedFrom
            ?.takeIf { own == null && (it in entries || lastVersion[it] != null || saved?.scriptVersion(it) != null) }
        val last = own
            ?: inherit?.let { lastVersion[it] ?: saved?.scriptVersion(it) }
        // Same fingerprint keeps the number, anything else counts up, and a first load starts at
        // 1. For example, last version 3 with a different hash gives 4, while reloading text with
        // the same hash after an unload stays at 3.
        val version = if (last?.sha256 == sha) last.version else (last?.version ?: 0) + 1

        // Building the script can still fail on a literal. That error is added to the issues
        // already found, warnings included.
        val linked = try {
            LoadedScript(parsed, version, defs)
        } catch (e: ScriptError) {
            return loadFailed(
                id, existing,
                validation + Issue(Severity.ERROR, IssueCode.INVALID_LITERAL, e.message!!, e.blockId, e.input),
                rawJson = null,
            )
        }

        // Writes happen only for a first version or a changed number, so a same-hash reload
        // persists nothing.
        if (last == null || last.version != version) {
            lastVersion[id] = ScriptVersion(version, sha)
            // The value was stored on the line above.
            saved?.saveScriptVersion(id, lastVersion[id]!!)
        }
        // The running entry is replaced only after every step succeeded. Every earlier return
        // keeps the old one.
        entries[id] = Entry(text, linked)
        // renamedFrom names the old id whose version history this script continued.
        return LoadResult(id, validation, linked, changed = true, renamedFrom = inherit)
    }

    /** Removes a script — its command goes free again. */
    fun unload(id: String) { entries.remove(id) }

    /**
     * Reads all *.json of a folder. Scripts that vanished from the folder are
     * removed (their command goes free again). Returns one result per file.
     */
    fun loadDir(dir: File): List<LoadResult> {
        // Sorting by name fixes the load order, and with it which of two files claiming the same
        // command loads and which fails.
        val files = dir.listFiles { f -> f.isFile && f.extension == "json" }.orEmpty().sortedBy { it.nameWithoutExtension }
        val onDisk = files.map { it.nameWithoutExtension }.toSet()
        (entries.keys - onDisk).forEach(::unload)
        return files.map { load(it.nameWithoutExtension, it.readText()) }
    }

    /**
     * Which command a loaded script listens to — command name →
     * script id. Only command triggers with a resolvable name are counted.
     */
    fun commands(): Map<String, String> = entries.values
        .flatMap { e -> e.script.script.triggers.filter { it.type == "command" }
            .mapNotNull { Validator.commandName(it) }.map { it to e.script.id } }
        .toMap()

    /**
     * A command name is taken when another loaded script (neither this one nor
     * the one it was renamed from) listens to it, or when [commandCheck] knows
     * an owner for it.
     */
    private fun commandIssues(s: Script): List<Issue> {
        // This script and the id it was renamed from are left out, so a reload or rename does not
        // collide with its own command.
        val mine = commands().filterValues { it != s.id && it != s.renamedFrom }
        return s.triggers.filter { it.type == "command" }.mapNotNull { t ->
            val name = Validator.commandName(t) ?: return@mapNotNull null
            // A loaded script is named as owner before the server's own check is asked.
            val owner = mine[name]?.let { "script '$it'" } ?: commandCheck.owner(name) ?: return@mapNotNull null
            Issue(
                Severity.ERROR, IssueCode.COMMAND_CONFLICT,
                "/$name is already a command of $owner; pick another name",
                blockId = t.id, input = "name",
            )
        }
    }

    /**
     * Saved variables keep their stored type: whoever declares a variable of the
     * same name as another type holds stored values that no longer fit it.
     * Converting that silently would invent entries or throw them away.
     */
    private fun savedTypeIssues(s: Script): List<Issue> = s.variables.mapNotNull { v ->
        if (v.scope == VarScope.LOCAL) return@mapNotNull null
        // A variable with no stored values cannot conflict.
        val stored = saved?.stored(v.scope, v.name) ?: return@mapNotNull null
        if (stored.type == v.type) return@mapNotNull null
        val scopeName = v.scope.name.lowercase()
        Issue(
            Severity.ERROR, IssueCode.SAVED_TYPE_CONFLICT,
            "saved $scopeName variable '${v.name}' is stored as ${stored.type} " +
                "(${stored.entries} ${if (stored.entries == 1) "entry" else "entries"}), " +
                "but this script declares it as ${v.type}. To change the type on purpose, " +
                "run /servereditor resetvar $scopeName ${v.name} (deletes the stored values), " +
                "then /servereditor reload.",
        )
    }

    /**
     * An input that names one of the editor's own regions must name one the
     * server knows; otherwise it never matches — an error with a remedy in game.
     */
    private fun regionIssues(s: Script, skip: Set<String>): List<Issue> =
        (s.triggers.map { Triple(it.id, it.type, it.inputs) } +
            s.blocks.map { Triple(it.id, it.type, it.inputs) })
            .filter { it.first !in skip }
            .flatMap { (at, type, inputs) ->
                defs.get(type)?.inputs.orEmpty()
                    .filter { it.namesOwnRegion }
                    .mapNotNull {
                        // Only string literals are checked. Wired inputs and non-string values
                        // pass.
                        val name = (inputs[it.key]?.literal as? JsonPrimitive)
                            ?.takeIf(JsonPrimitive::isString)?.content ?: return@mapNotNull null
                        if (regionCheck.exists(name)) return@mapNotNull null
                        Issue(
                            Severity.ERROR, IssueCode.UNKNOWN_REGION,
                            "there is no region called '$name' on this server yet. " +
                                "Make it in the game: /servereditor wand, click two corners, " +
                                "then /servereditor region save $name; then reload.",
                            blockId = at, input = it.key,
                        )
                    }
            }

    /**
     * An input that names a WorldGuard region is only checked while WorldGuard
     * runs. Names are looked up lowercased; an unknown one is only a warning —
     * the region may still appear later, then matching sets in on its own.
     */
    private fun worldGuardRegionIssues(s: Script, skip: Set<String>): List<Issue> {
        // No check runs while WorldGuard is absent.
        val check = worldGuardRegions() ?: return emptyList()
        return (s.triggers.map { Triple(it.id, it.type, it.inputs) } +
            s.blocks.map { Triple(it.id, it.type, it.inputs) })
            .filter { it.first !in skip }
            .flatMap { (at, type, inputs) ->
                defs.get(type)?.inputs.orEmpty()
                    .filter { it.namesWorldGuardRegion }
                    .mapNotNull {
                        val name = (inputs[it.key]?.literal as? JsonPrimitive)
                            ?.takeIf(JsonPrimitive::isString)?.content ?: return@mapNotNull null
                        // Lookup uses the lowercased name, while the message shows it as written.
                        if (check.exists(name.lowercase())) return@mapNotNull null
                        Issue(
                            Severity.WARNING, IssueCode.UNKNOWN_REGION,
                            "WorldGuard has no region called '$name' yet, so this never matches until it exists. " +
                                "Make it in the game: //wand, select two corners, then /rg define $name.",
                            blockId = at, input = it.key,
                        )
                    }
            }
    }

    /**
     * Blocks that need another plugin fail the load, with a remedy, when that
     * plugin is not ready — before a block has to report its absence in game.
     */
    private fun integrationIssues(s: Script, skip: Set<String>): List<Issue> {
        // Each plugin's state is asked for at most once per load, even if many blocks need it.
        val states = mutableMapOf<String, IntegrationState>()
        return (s.triggers.map { it.id to it.type } + s.blocks.map { it.id to it.type })
            .filter { it.first !in skip }
            .mapNotNull { (at, type) ->
                val def = defs.get(type) ?: return@mapNotNull null
                // Only the first plugin that is not ready is reported, giving one issue per block.
                val missing = def.requires.orEmpty()
                    .map { plugin -> states.getOrPut(plugin) { integrations.state(plugin) } }
                    .firstOrNull { !it.ready } ?: return@mapNotNull null
                Issue(
                    Severity.ERROR, IssueCode.MISSING_INTEGRATION,
                    IntegrationTexts.missing(def, missing),
                    blockId = at,
                )
            }
    }

    /**
     * While [moneyProblem] reports why money does not work, every block and
     * menu that uses or shows money fails the load with that reason.
     */
    private fun moneyIssues(s: Script, skip: Set<String>): List<Issue> {
        // With no reported problem, money works and nothing is checked.
        val problem = moneyProblem() ?: return emptyList()
        val out = mutableListOf<Issue>()
        s.blocks.forEach { b ->
            if (b.id in skip) return@forEach
            val def = defs.get(b.type)
            // The else-if gives at most one money issue per block. A money block is not also
            // reported for its texts.
            if (b.type in Money.BLOCKS) {
                out += Issue(
                    Severity.ERROR, IssueCode.MISSING_INTEGRATION,
                    "“${def?.displayName ?: b.type}” uses money, and $problem",
                    blockId = b.id,
                )
            } else if (b.inputs.values.any { v -> v.literal?.let { texts(it).any { t -> usesMoney(s, t) } } == true }) {
                out += Issue(
                    Severity.ERROR, IssueCode.MISSING_INTEGRATION,
                    "{money} shows a player's money, and $problem",
                    blockId = b.id,
                )
            }
        }
        // Menus are never skipped as unreachable, and their issues carry no block id.
        s.menus.forEach { m ->
            val uses = m.slots.any { it.action?.type == "buy" || it.action?.type == "sell" }
                || (sequence {
                    yield(m.title)
                    m.slots.forEach { slot ->
                        slot.item.name?.let { yield(it) }
                        yieldAll(slot.item.lore)
                    }
                }.any { usesMoney(s, it) })
            if (uses) out += Issue(
                Severity.ERROR, IssueCode.MISSING_INTEGRATION,
                "menu '${m.id}' ${if (m.slots.any { it.action?.type == "buy" || it.action?.type == "sell" })
                    "buys or sells with" else "shows"} money, and $problem",
            )
        }
        return out
    }

    /**
     * Whether a text contains a {money} that the script does not define
     * itself. A text that cannot be parsed counts as not using money.
     */
    private fun usesMoney(s: Script, text: String): Boolean = try {
        // A script variable called money hides the placeholder, so such texts do not need money to
        // work.
        Placeholders.parse(text).any { it is TextPart.Var && it.name == "money" && s.variables.none { v -> v.name == "money" } }
    } catch (_: IllegalArgumentException) { false }

    /**
     * Ids written into a script — materials and other registry entries — must
     * be known on this server; a wrong one is reported on load, not in game.
     */
    private fun registryIssues(s: Script, skip: Set<String>): List<Issue> {
        val out = mutableListOf<Issue>()
        val nodes = s.triggers.map { Triple(it.id, it.type, it.inputs) } +
            s.blocks.map { Triple(it.id, it.type, it.inputs) }
        // Menu items name materials too, but a menu is not a block.
        s.menus.forEach { m ->
            (m.slots.map { "slot ${it.slot}" to it.item } +
                m.slots.mapNotNull { sl -> sl.action?.item?.get("material")?.let { (it as? JsonPrimitive)?.content }?.let { "slot ${sl.slot} action" to MenuItem(material = it) } } +
                listOfNotNull(m.fill?.let { "fill" to it }, m.border?.let { "border" to it }))
                .forEach { (where, item) ->
                    if (registryCheck.exists("material", item.material) == false)
                        // Only a definite "unknown" is reported here. An unknown registry (null)
                        // is not flagged for menus.
                        out += Issue(
                            Severity.ERROR, IssueCode.UNKNOWN_REGISTRY_ID,
                            "menu '${m.id}' $where: '${item.material}' is not a known material on this server",
                        )
                }
        }
        // The skip set applies to blocks and triggers only. Menus above are always checked.
        for ((at, type, inputs) in nodes) {
            if (at in skip) continue
            defs.get(type)?.inputs.orEmpty().forEach { def ->
                // Inputs whose type follows another input are skipped here.
                if (def.typeFromInput != null) return@forEach
                // A missing input falls back to its default, so defaults are checked as well.
                val v = inputs[def.key]
                (if (v == null) def.default else v.literal)?.let { checkLiteral(out, it, def, def.type, at, def.key) }
            }
        }
        return out
    }

    private fun checkId(out: MutableList<Issue>, registry: String, id: String, at: String, key: String) {
        // Three results are possible: null means the registry itself is unknown, false means the
        // id is not in it.
        when (registryCheck.exists(registry, id)) {
            null -> out += Issue(
                Severity.ERROR, IssueCode.UNKNOWN_REGISTRY_ID,
                "this server has no registry '$registry'", blockId = at, input = key,
            )
            false -> out += Issue(
                Severity.ERROR, IssueCode.UNKNOWN_REGISTRY_ID,
                "'$id' is not a known $registry on this server", blockId = at, input = key,
            )
            true -> {}
        }
    }

    /**
     * Walks along the type tree: a text input with a registry, an item stack,
     * a list — whatever is written into it by hand is checked.
     */
    private fun checkLiteral(
        out: MutableList<Issue>, el: JsonElement, def: InputDef?, type: TypeRef, at: String, key: String,
    ) {
        val registry = def?.registry
        when {
            type.base == ValueType.TEXT && registry != null && el is JsonPrimitive ->
                checkId(out, registry, el.content, at, key)
            // An object with a material is checked as an item, whether it stands alone or sits in
            // a list.
            el is JsonObject && "material" in el && type.base in setOf(ValueType.ITEM, ValueType.LIST) ->
                checkId(out, "material", (el["material"] as JsonPrimitive).content, at, key)
            // Each element is checked with the list's element type, or with the list type when
            // that is missing. For example, ["stone","dirt"] under a material registry checks both
            // ids.
            el is JsonArray && type.base == ValueType.LIST ->
                el.forEach { checkLiteral(out, it, def, type.of?.let(::TypeRef) ?: type, at, key) }
            else -> {}
        }
    }

    /** Every string a literal value contains, including those inside arrays. */
    private fun texts(el: JsonElement): List<String> = when (el) {
        is JsonPrimitive -> if (el.isString) listOf(el.content) else emptyList()
        is JsonArray -> el.flatMap { texts(it) }
        else -> emptyList()
    }

    // The previous script stays loaded, and the result reports it with changed = false.
    private fun loadFailed(
        id: String, existing: Entry?, issues: List<Issue>, rawJson: String?,
    ) = LoadResult(id, issues, existing?.script, changed = false, parseDetail = rawJson)
}
