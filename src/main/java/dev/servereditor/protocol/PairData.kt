package dev.servereditor.protocol

import kotlinx.serialization.Serializable

/**
 * Pairing payload: the pairing code plus the protocol, plugin and
 * Minecraft versions.
 */
@Serializable
data class PairData(
    val code: String,
    val protocol: Int,
    val plugin: String,
    val minecraft: String,
)
