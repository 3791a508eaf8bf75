package dev.servereditor.graph

import java.io.File

/**
 * All the known blocks, keyed by type.
 *
 * Load it with [loadDir].
 */
class BlockRegistry(defs: Collection<BlockDef>) {
    init {
        // Checked before associateBy, which would keep only the last definition of a type and
        // silently drop the others.
        val dupes = defs.groupBy { it.type }.filterValues { it.size > 1 }.keys
        require(dupes.isEmpty()) { "duplicate block types: $dupes" }
    }

    private val byType = defs.associateBy { it.type }

    /** Null if [type] is not known. */
    operator fun get(type: String): BlockDef? = byType[type]

    val all: Collection<BlockDef> get() = byType.values

    /** The blocks available on [version]; a block without a minimum version is always available. */
    fun visibleOn(version: ServerVersion): List<BlockDef> =
        all.filter { (it.minVersion ?: version) <= version }

    companion object {
        /**
         * Load every `.json` file directly in [dir], in name order. A file that
         * does not parse is reported by name rather than silently dropped.
         */
        @Throws(GraphParseException::class)
        fun loadDir(dir: File): BlockRegistry {
            // listFiles returns null when dir is not a directory or cannot be read.
            val files = dir.listFiles { f -> f.extension == "json" }
                ?: throw GraphParseException("not a directory: $dir")
            // Sorting fixes which bad file is reported first, since listFiles order is
            // unspecified.
            val defs = files.sortedBy { it.name }.map { file ->
                try {
                    GraphJson.parseBlockDef(file.readText())
                } catch (e: GraphParseException) {
                    // The first bad file stops the whole load.
                    throw GraphParseException("${file.name}: ${e.message}", e)
                }
            }
            return BlockRegistry(defs)
        }
    }
}
