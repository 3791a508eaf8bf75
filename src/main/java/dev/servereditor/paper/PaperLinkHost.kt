/*
 * Answers the editor link's requests by reading and changing plugin state, and converts each
 * result to its wire form through LinkReports. Loads and reloads return LoadOutcome values that
 * also carry whether the engine has the script disabled. The two subscribe methods pass the
 * editor's listener on to the plugin's region and error sources, and return their AutoCloseable so
 * the caller can stop the pushes.
 */
package dev.servereditor.paper

import dev.servereditor.ServerEditorPlugin
import dev.servereditor.graph.BlockDef
import dev.servereditor.graph.GraphJson
import dev.servereditor.graph.ServerVersion
import dev.servereditor.link.LinkReports
import dev.servereditor.protocol.EconomyInfo
import dev.servereditor.protocol.Formats
import dev.servereditor.protocol.RegionInfo
import dev.servereditor.protocol.RunsListData
import dev.servereditor.protocol.WireErrorRecord
import dev.servereditor.protocol.client.HelloInfo
import dev.servereditor.protocol.client.LinkHost
import dev.servereditor.protocol.client.LoadOutcome
import dev.servereditor.protocol.client.ScriptRuntime
import dev.servereditor.protocol.sha256

/** The live-edit link. The protocol client owns the connection; this implements the host-side
 *  operations (Load, Unload, the reports) plus the subscriptions that push unprompted messages
 *  (the region roster, the error stream as it grows). */
class PaperLinkHost(private val plugin: ServerEditorPlugin) : LinkHost {

    /**
     * Lists only the blocks visible on the running server's version, sorted by type so the list
     * comes in a stable order.
     */
    override fun hello(): HelloInfo = HelloInfo(
        blocks = plugin.blocks.visibleOn(ServerVersion.parse(plugin.server.minecraftVersion))
            .sortedBy { it.type }
            .map { GraphJson.json.encodeToJsonElement(BlockDef.serializer(), it) },
        limits = LinkReports.limits(plugin.engine.limits),
        formats = Formats(1, ERRORS_FORMAT),
        integrations = run {
            // Refreshes the integrations before reading their states, so the report shows their
            // current condition.
            plugin.integrations.refresh()
            LinkReports.integrations(plugin.integrations.states())
        },
        regions = plugin.integrations.regionList(),
        economy = EconomyInfo(
            mode = plugin.engine.money.settings.mode.id,
            provider = plugin.engine.money.provider ?: "vault",
            currency = plugin.engine.money.settings.currency,
            economyName = plugin.integrations.economy?.economyName)
    )

    override fun subscribeRegions(listener: (List<RegionInfo>) -> Unit): AutoCloseable =
        plugin.integrations.subscribeRegions(listener)

    override fun load(id: String, text: String): LoadOutcome =
        plugin.loadOne(id, text).also { outcome ->
            if (!outcome.ok) {
                // Logs the message of the first issue with ERROR severity; the outcome is then
                // reported to the editor either way.
                plugin.logger.info("Link: $id.json from the editor did not load: ${outcome.issues.first { it.severity.name == "ERROR" }.message}")
            }
        }.let { LinkReports.outcome(it, plugin.engine.isDisabled(id)) }

    override fun unload(id: String) {
        plugin.unloadOne(id)
    }

    /**
     * Builds one entry per script in lastLoads(); version and sha256 are null when there is no
     * current script or stored text, and a null last load gives no issues.
     */
    override fun scripts(): List<ScriptRuntime> = plugin.lastLoads().map { (id, last) ->
        val current = plugin.scripts.current(id)
        ScriptRuntime(
            id = id,
            version = current?.version,
            sha256 = plugin.scripts.text(id)?.let(::sha256),
            disabled = plugin.engine.isDisabled(id),
            issues = last?.issues.orEmpty().map { LinkReports.issue(id, it) })
    }

    /**
     * Passes the current version as a lookup function, and the disabled scripts as a set of their
     * ids.
     */
    override fun runs(): RunsListData = LinkReports.runs(
        live = plugin.engine.live(),
        current = { id -> plugin.scripts.current(id)?.version },
        disabled = plugin.engine.disabled().map { it.scriptId }.toSet(),
        cleanups = plugin.engine.queuedCleanups(),
        limits = plugin.engine.limits
    )

    override fun reloadCancel(): Pair<List<LoadOutcome>, Int> {
        // The middle part of the reload result is ignored; the editor receives only the outcomes
        // and how many runs were canceled.
        val (results, _, canceled) = plugin.reloadAll(plugin.server.consoleSender, cancelOld = true)
        return results.map { LinkReports.outcome(it, plugin.engine.isDisabled(it.id)) } to canceled.size
    }

    override fun errorRecords(): List<WireErrorRecord> =
        plugin.engine.errors.records().map(LinkReports::wire)

    /**
     * Converts each new error record to its wire form before it reaches the listener.
     */
    override fun subscribeErrors(listener: (WireErrorRecord) -> Unit): AutoCloseable =
        plugin.engine.errors.subscribe { listener(LinkReports.wire(it)) }

    companion object { const val ERRORS_FORMAT = 1 }
}
