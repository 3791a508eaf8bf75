package dev.servereditor.protocol

import kotlinx.serialization.Serializable

/** Authentication payload: the stored link key plus the protocol, plugin and Minecraft versions. */
@Serializable
data class AuthData(
    val token: String,
    val protocol: Int,
    val plugin: String,
    val minecraft: String,
)
