package dev.servereditor.engine

import dev.servereditor.graph.TypeRef

/** A position in a world, with an optional rotation. */
data class LocationValue(
    val world: String,
    val x: Double,
    val y: Double,
    val z: Double,
    val yaw: Double = 0.0,
    val pitch: Double = 0.0,
) : RtValue {
    /**
     * Always T_LOCATION, whatever the world or coordinates.
     */
    override val type: TypeRef = T_LOCATION
}
