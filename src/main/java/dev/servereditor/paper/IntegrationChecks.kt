/*
 * Base for checks that run inside the live server. Subclasses get the plugin with its platform,
 * engine and first world, plus helpers. Some helpers turn comparisons into problem strings, where
 * null means passed. Others make repeatable fake players or read and clear the chat lines the
 * platform captured for a player. Others start a loaded command script directly or copy a script's
 * JSON from the docs folder into the plugin's scripts folder.
 */
package dev.servereditor.paper

import dev.servereditor.ServerEditorPlugin
import dev.servereditor.engine.ListValue
import dev.servereditor.engine.PlayerValue
import dev.servereditor.engine.Run
import dev.servereditor.engine.RunStatus
import dev.servereditor.engine.TextValue
import dev.servereditor.graph.ValueType
import java.io.File
import java.util.UUID
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer
import org.bukkit.Bukkit
import org.bukkit.World

/**
 * Shared helpers for the live integration checks.
 */
internal abstract class IntegrationChecks(
    protected val plugin: ServerEditorPlugin,
    protected val t: SelfTestHooks,
    protected val docs: File,
) {
    /**
     * The folder install copies into: the scripts subfolder of the plugin's data folder.
     */
    protected val scriptsDir = File(plugin.dataFolder, "scripts")
    protected val plain = PlainTextComponentSerializer.plainText()
    /**
     * The first loaded world, looked up again on every access. command starts its runs in this
     * world's name.
     */
    protected val world: World get() = Bukkit.getWorlds().first()
    /**
     * Read from the plugin on each access, so checks always see what the plugin holds at that
     * moment.
     */
    protected val platform get() = plugin.platform
    protected val engine get() = plugin.engine

    /**
     * Compares with ==. A match gives null; otherwise it returns a message naming both values.
     */
    protected fun expect(actual: Any?, expected: Any?): String? =
        if (actual == expected) null else "expected $expected, got $actual"

    /**
     * Keeps only the non-null problems, joined with "; ". For example, all(null, "a", "b") gives
     * "a; b", and all(null) gives null, because the empty join is turned back into null.
     */
    protected fun all(vararg problems: String?): String? = problems.filterNotNull().joinToString("; ").ifEmpty { null }

    /**
     * n is written as at least two decimal digits at the end of a fixed UUID. The same n always
     * gives the same UUID, so a fake player keeps one identity across checks.
     */
    protected fun fake(n: Int, name: String) = PlayerValue(UUID.fromString("5e1f7e57-0000-4000-8000-0000000009%02d".format(n)), name)

    /**
     * Returns the platform's live list of captured lines for this player, adding an empty list the
     * first time. Lines captured later appear in it too.
     */
    protected fun said(p: PlayerValue) = platform.captured.getOrPut(p.uuid) { mutableListOf() }

    /**
     * Takes a copy first and then clears both the text and the component captures, so the next
     * check starts empty and the returned list is not affected.
     */
    protected fun drain(p: PlayerValue): List<String> =
        said(p).toList().also {
            said(p).clear()
            platform.capturedComponents[p.uuid]?.clear()
        }

    /**
     * Finds the command subscriber whose name filter equals the given name. No match and more than
     * one match both end in the same error. The run starts with the player and an empty TEXT args
     * list.
     */
    protected fun command(name: String, who: PlayerValue): Run {
        val sub =
            plugin.router.subscribers("command")
                .singleOrNull { it.filters["name"] == TextValue(name) }
                ?: error("no loaded command /$name")
        return engine.start(sub.script, sub.trigger, mapOf("player" to who, "args" to ListValue(emptyList(), ValueType.TEXT)), world.name)
    }

    /**
     * Only RunStatus.DONE counts as passed. Any other status is reported with the run's error.
     */
    protected fun ok(r: Run): String? = if (r.status == RunStatus.DONE) null else "run ${r.status}: ${r.error}"

    /**
     * Copies docs/<dir>/<id>.json over any file with the same name in the scripts folder and
     * returns the copied file.
     */
    protected fun install(dir: String, id: String): File =
        File(docs, "$dir/$id.json").copyTo(File(scriptsDir, "$id.json"), overwrite = true)
}
