package dev.servereditor.protocol.client

import dev.servereditor.protocol.EconomyInfo
import dev.servereditor.protocol.Formats
import dev.servereditor.protocol.IntegrationInfo
import dev.servereditor.protocol.RegionInfo
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * What a host reports for the hello handshake. [blocks] are JSON block descriptors;
 * [limits] are the host's limits; [formats] are the accepted formats.
 */
data class HelloInfo(
    val blocks: List<JsonElement>,
    val limits: JsonObject,
    val formats: Formats,
    val integrations: List<IntegrationInfo> = emptyList(),
    val regions: List<RegionInfo> = emptyList(),
    val economy: EconomyInfo? = null,
)
