package dev.servereditor.graph

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * The top-level script document.
 *
 * Every field that may legitimately be absent on the wire has a default value.
 * Collection fields default to an empty list.
 */
@Serializable
data class Script(
    /** Schema version. */
    val format: Int,

    /** Stable identity of the script; its file is named after it. */
    val id: String,

    /** Per-script revision. */
    val version: Int,

    val name: String? = null,

    val description: String? = null,

    /** Variables declared by the author. Empty for stateless scripts. */
    val variables: List<VariableDecl> = emptyList(),

    /** Trigger bindings. */
    val triggers: List<Trigger> = emptyList(),

    /** Top-level blocks. Empty for trigger-only scripts. */
    val blocks: List<Block> = emptyList(),

    /** The first block of the If interrupted chain; null for none. */
    val ifInterrupted: String? = null,

    /** Inline dialog menu definitions. */
    val menus: List<Menu> = emptyList(),

    /** Per-script cosmetic editor state, stored as opaque JSON. */
    val editor: JsonObject? = null,

    /** The id this script had before a rename, whose version history it continues. */
    val renamedFrom: String? = null,
)
