package dev.servereditor.protocol

import kotlinx.serialization.Serializable

/** A region's size in blocks. */
@Serializable
data class RegionSize(val x: Int, val y: Int, val z: Int)
