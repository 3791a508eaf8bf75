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

    /** Story-stable identity of the script. */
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

    /** Interruption policy. null selects the default. */
    val ifInterrupted: String? = null,

    /** Inline dialog menu definitions. */
    val menus: List<Menu> = emptyList(),

    /** Per-script cosmetic editor state, stored as opaque JSON. */
    val editor: JsonObject? = null,

    /** Migration scratchpad. */
    val renamedFrom: String? = null,
)
