/*
 * A serializable message body carrying a full list of region entries.
 */
package dev.servereditor.protocol

import kotlinx.serialization.Serializable

@Serializable
data class RegionsChangedData(val regions: List<RegionInfo>)
