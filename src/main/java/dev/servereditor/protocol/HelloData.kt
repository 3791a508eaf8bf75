/*
 * Describes a hello payload as a serializable data class, keeping limits and blocks as raw JSON.
 */
package dev.servereditor.protocol

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * Defaulted properties may be absent from input; they then decode as empty lists or null.
 */
@Serializable
internal data class HelloData(
    val protocol: Int,
    val plugin: String,
    val minecraft: String,
    val session: String,
    val formats: Formats,
    val limits: JsonObject,
    val blocks: List<JsonElement>,
    val integrations: List<IntegrationInfo> = emptyList(),
    val regions: List<RegionInfo> = emptyList(),
    val economy: EconomyInfo? = null,
)
