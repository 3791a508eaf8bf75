/*
 * Lists the two slot modes, serialized under lowercase names.
 */
package dev.servereditor.graph

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class SlotMode {
    @SerialName("inline") INLINE,
    @SerialName("deferred") DEFERRED,
}
