/*
 * A serializable record of a region's source, name, world and size.
 */
package dev.servereditor.protocol

import kotlinx.serialization.Serializable

@Serializable
public data class RegionInfo(
    val source: String,
    val name: String,
    val world: String,
    val size: RegionSize,
)
