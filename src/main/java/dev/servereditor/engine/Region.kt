/*
 * An axis-aligned, serializable box of blocks in one named world, with inclusive integer bounds.
 * Use of() to build one from any two corners.
 */
package dev.servereditor.engine

import kotlinx.serialization.Serializable

import kotlin.math.floor

/**
 * The constructor does not reorder bounds; each min must not exceed its max.
 */
@Serializable
data class Region(
    val name: String,
    val world: String,
    val minX: Int,
    val minY: Int,
    val minZ: Int,
    val maxX: Int,
    val maxY: Int,
    val maxZ: Int,
) {
    /** Bounds are inclusive block coordinates; the position is floored to its block. */
    fun contains(world: String, x: Double, y: Double, z: Double): Boolean = world == this.world &&
        floor(x) in minX.toDouble()..maxX.toDouble() &&
        floor(y) in minY.toDouble()..maxY.toDouble() &&
        floor(z) in minZ.toDouble()..maxZ.toDouble()

    fun contains(at: LocationValue): Boolean = contains(at.world, at.x, at.y, at.z)

    /**
     * Inclusive bounds add one: minX 2 and maxX 5 give sizeX 4.
     */
    val sizeX: Int get() = maxX - minX + 1
    val sizeY: Int get() = maxY - minY + 1
    val sizeZ: Int get() = maxZ - minZ + 1
    /**
     * Widening to Long before multiplying keeps large volumes from overflowing Int.
     */
    val volume: Long get() = sizeX.toLong() * sizeY * sizeZ

    /**
     * Corners (5,0,0) and (2,3,0) give min (2,0,0) and max (5,3,0).
     */
    companion object {
        /** Builds a region from two arbitrary corners. */
        fun of(name: String, world: String, ax: Int, ay: Int, az: Int, bx: Int, by: Int, bz: Int) =
            Region(
                name, world,
                minOf(ax, bx), minOf(ay, by), minOf(az, bz),
                maxOf(ax, bx), maxOf(ay, by), maxOf(az, bz),
            )
    }
}
