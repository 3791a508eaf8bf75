/*
 * Indexes a script's variables, menus and blocks at construction, then precomputes the block chain
 * from every start id and converts each trigger's literal or default inputs into runtime values,
 * so callers read chains and filters by id without walking next links again.
 */
package dev.servereditor.engine

import dev.servereditor.graph.Block
import dev.servereditor.graph.BlockDef
import dev.servereditor.graph.BlockRegistry
import dev.servereditor.graph.Menu
import dev.servereditor.graph.Script
import dev.servereditor.graph.VariableDecl

/**
 * A script prepared for running: lookup tables by id, the block chains reachable from
 * every entry point, and each trigger's literal filter values, all built once here.
 */
class LoadedScript(
    val script: Script,
    val version: Int,
    private val defs: BlockRegistry,
) {
    val id: String get() = script.id
    val vars: Map<String, VariableDecl> = script.variables.associateBy { it.name }
    val menus: Map<String, Menu> = script.menus.associateBy { it.id }

    private val blocks: Map<String, Block> = script.blocks.associateBy { it.id }
    private val chains: Map<String, List<Block>> = buildMap {
        val starts = script.triggers.map { it.entry } +
            script.blocks.flatMap { it.slots.values } +
            script.ifInterrupted
        for (start in starts.filterNotNull()) {
            // Each chain follows next ids from its start block until one is null; an id with no
            // block makes getValue throw.
            put(start, generateSequence(blocks.getValue(start)) { cur ->
                cur.next?.let { blocks.getValue(it) }
            }.toList())
        }
    }
    val filters: Map<String, Map<String, RtValue>> = script.triggers.associate { t ->
        t.id to def(t.type).inputs.mapNotNull { inp ->
            val src = t.inputs[inp.key]
            // A literal set on the trigger wins over the input's default; with neither, the input
            // is omitted.
            val lit = when {
                src?.literal != null -> src.literal
                inp.default != null -> inp.default
                else -> null
            } ?: return@mapNotNull null
            try {
                inp.key to Values.fromJson(lit, inp.type, null)
            } catch (e: ValueException) {
                throw ScriptError(ErrorCode.RUNTIME, checkNotNull(e.message), t.id, inp.key)
            }
        }.toMap()
    }

    fun block(id: String): Block = blocks.getValue(id)

    fun def(type: String): BlockDef =
        checkNotNull(defs[type]) { "no definition for '$type'" }

    /**
     * Null means no chain and yields an empty list; a start id not collected above throws.
     */
    fun chain(start: String?): List<Block> =
        if (start == null) emptyList() else chains.getValue(start)
}
