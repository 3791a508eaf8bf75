package dev.servereditor.protocol.client

import dev.servereditor.protocol.RegionInfo
import dev.servereditor.protocol.RunsListData
import dev.servereditor.protocol.WireErrorRecord

/**
 * The in-process host the [LinkClient] serves locally.
 */
interface LinkHost {
    /**
     * Supplies the hello handshake data; integrations and regions default to empty and economy to
     * null.
     */
    fun hello(): HelloInfo

    /** Load [text] as script [id]. Returns the outcome to ack. */
    fun load(id: String, text: String): LoadOutcome

    fun unload(id: String)

    fun scripts(): List<ScriptRuntime>

    fun runs(): RunsListData

    /** Returns the load outcomes and a count. */
    fun reloadCancel(): Pair<List<LoadOutcome>, Int>

    /** Snapshot of recorded script errors. */
    fun errorRecords(): List<WireErrorRecord>

    /** Register [listener] for script errors as they happen; returns the unsubscribe handle. */
    fun subscribeErrors(listener: (WireErrorRecord) -> Unit): AutoCloseable

    /**
     * Register [listener] for region roster changes; returns the unsubscribe handle.
     * Default: no-op.
     */
    fun subscribeRegions(listener: (List<RegionInfo>) -> Unit): AutoCloseable = AutoCloseable { }
}
