/*
 * Serializable hologram settings: a position in a named world, a title, a count, a refresh
 * interval in ticks and a line format.
 */
package dev.servereditor.engine

import kotlinx.serialization.Serializable

@Serializable
data class HologramSpec(
    val scriptId: String,
    val blockId: String,
    val variable: String,
    val world: String,
    val x: Double,
    val y: Double,
    val z: Double,
    val title: String,
    val count: Int,
    val refreshTicks: Long,
    val lineFormat: String,
) {
    /**
     * Joins the two ids with a colon, e.g. "s1:b2".
     */
    val key: String get() = "$scriptId:$blockId"
}
