package dev.servereditor.graph

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Only key, name and type must appear in JSON; every other field has a default. patternRegex is
 * delegated, so it is not serialized, and a malformed pattern throws only when patternRegex is
 * first read.
 */
@Serializable
data class InputDef(
    val key: String,
    val name: String,
    val type: TypeRef,
    val description: String = "",
    /** Per-input help id. */
    val help: String? = null,
    val primary: Boolean = false,
    val required: Boolean = true,
    val default: JsonElement? = null,

    // Enum-specific choices.
    val options: List<OptionDef>? = null,
    /** Named registry key. */
    val registry: String? = null,

    /** Enum-only: when true, each option label is drawn in a representative
     *  color; plain enums leave this false. */
    val styled: Boolean = false,

    // Primitive constraints & UI hints
    val min: Double? = null,
    val max: Double? = null,
    /** Standard regex. */
    val pattern: String? = null,
    val minLength: Int? = null,
    val maxLength: Int? = null,
    /** Boolean checkbox label. */
    val defaultLabel: String? = null,
    /** Names the concrete variable this input refers to. */
    val namesVariable: NamesVariable? = null,
    /** Names the concrete region this input refers to; where it comes from is
     *  given by [regionSource]. */
    val namesRegion: Boolean = false,
    /** Where a concrete region comes from: "server-editor" (this map's own
     *  regions, default) or "worldguard" (by reference). Only meaningful with
     *  [namesRegion]; null means the default. */
    val regionSource: String? = null,
    /** Marks an enum-typed input as naming the menu(s) the action opens. */
    val namesMenu: Boolean = false,
    /** Key of the action slot whose menu picker this input is. */
    val slotOfMenu: String? = null,
    /** Key of the input whose type this input mirrors. */
    val typeFromInput: String? = null,
    /** Type of the runtime variable this input holds. */
    val variableType: TypeRef? = null,
) {
    /** Compiled lazily from [pattern] on first use. */
    val patternRegex: Regex? by lazy { pattern?.let { Regex(it) } }

    /**
     * A null regionSource counts as "server-editor", so a region input with no source names one of
     * this map's own regions.
     */
    val namesOwnRegion: Boolean
        get() = namesRegion && (regionSource ?: "server-editor") == "server-editor"

    /**
     * Only the exact string "worldguard" matches. Any other unrecognised source makes both this
     * and namesOwnRegion false.
     */
    val namesWorldGuardRegion: Boolean
        get() = namesRegion && regionSource == "worldguard"
}
