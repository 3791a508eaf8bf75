/*
 * Describes one choice of an enum input. Its version text is parsed only when minVersion is first
 * read, so bad text throws there rather than on decoding.
 */
package dev.servereditor.graph

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** One choice of an enum input. */
@Serializable
data class OptionDef(
    val value: String,
    val label: String? = null,
    @SerialName("minVersion") val minVersionText: String? = null,
) {
    val minVersion: ServerVersion? by lazy { minVersionText?.let(ServerVersion::parse) }
}
