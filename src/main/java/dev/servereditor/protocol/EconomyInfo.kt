package dev.servereditor.protocol

import kotlinx.serialization.Serializable

/** How the server keeps money: the mode, who provides it, the currency and Vault's economy, if any. */
@Serializable
data class EconomyInfo(
    val mode: String,
    val provider: String,
    val currency: String,
    val economyName: String?,
)
