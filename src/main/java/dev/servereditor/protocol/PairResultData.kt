/*
 * A serializable pair of a server id and a token string.
 */
package dev.servereditor.protocol

import kotlinx.serialization.Serializable

@Serializable
public data class PairResultData(
    val serverId: String,
    val token: String,
)
