/*
 * Variable scopes, serialized as the lowercase names local, player and global.
 */
package dev.servereditor.graph

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class VarScope {
    @SerialName("local") LOCAL,
    @SerialName("player") PLAYER,
    @SerialName("global") GLOBAL,
}
