package dev.servereditor.protocol

import kotlinx.serialization.Serializable

/** State of one integration: whether it is installed and ready, its version and any problem. */
@Serializable
data class IntegrationInfo(
    val name: String,
    val installed: Boolean,
    val ready: Boolean,
    val version: String?,
    val problem: String?,
)
