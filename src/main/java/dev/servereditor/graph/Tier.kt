/*
 * Lists the two tiers, serialized under lowercase names.
 */
package dev.servereditor.graph

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class Tier {
    @SerialName("basic") BASIC,
    @SerialName("advanced") ADVANCED,
}
