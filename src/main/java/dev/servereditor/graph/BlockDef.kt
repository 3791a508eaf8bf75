package dev.servereditor.graph

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The definition of one block type, read from `blocks/<type>.json`. */
@Serializable
data class BlockDef(
    val type: String,
    val kind: BlockKind,
    val displayName: String,
    val description: String = "",
    val tier: Tier = Tier.BASIC,
    /** Lowest Minecraft version, as written; see [minVersion]. */
    @SerialName("minVersion") val minVersionText: String? = null,
    val inputs: List<InputDef> = emptyList(),
    val slots: List<SlotDef> = emptyList(),
    /** Values a trigger puts in scope. */
    val provides: List<ProvideDef> = emptyList(),
    /** The type a value block returns. */
    val output: TypeRef? = null,
    /** The block waits. */
    val pauses: Boolean = false,
    /** Acts on the triggering event, so it must run before any pause. */
    val immediate: Boolean = false,
    /** A trigger whose event can be canceled. */
    val cancelable: Boolean = false,
    /** Trigger types an [immediate] block may stand under. */
    val onlyUnder: List<String>? = null,
    /** Integrations (plug-in names) the block needs. */
    val requires: List<String>? = null,
) {
    val minVersion: ServerVersion? by lazy { minVersionText?.let(ServerVersion::parse) }
}
