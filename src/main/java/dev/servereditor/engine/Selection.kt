/*
 * Keeps one player's two wand corners and turns them into a region or an outline of points.
 * Setting a corner clears the other one if it lies in another world, so once both are set they
 * always share one world.
 */
package dev.servereditor.engine

/** The two corners a player marks with the wand. */
class Selection {
    data class Corner(val world: String, val x: Int, val y: Int, val z: Int)

    var first: Corner? = null
        private set
    var second: Corner? = null
        private set

    val complete: Boolean get() = first != null && second != null

    /** Sets corner 1 or 2; returns true if the other corner was in another world and was cleared. */
    operator fun set(which: Int, corner: Corner): Boolean {
        val other = if (which == 1) second else first
        // An unset corner is never dropped; only a set corner in a different world is.
        val dropped = other != null && other.world != corner.world
        if (which == 1) {
            first = corner
            if (dropped) second = null
        } else {
            second = corner
            if (dropped) first = null
        }
        return dropped
    }

    fun toRegion(name: String): Region? {
        val a = first ?: return null
        val b = second ?: return null
        return Region.of(name, a.world, a.x, a.y, a.z, b.x, b.y, b.z)
    }

    /** Up to [max] points along the edges of the selected box, block corners included. */
    fun outline(max: Int): List<Triple<Double, Double, Double>> {
        val r = toRegion("") ?: return emptyList()
        val x0 = r.minX.toDouble(); val y0 = r.minY.toDouble(); val z0 = r.minZ.toDouble()
        // The max bounds gain 1 so that the outline wraps whole blocks. For example, corners at x
        // 0 and 2 give x0 0.0 and x1 3.0.
        val x1 = r.maxX + 1.0; val y1 = r.maxY + 1.0; val z1 = r.maxZ + 1.0
        val edges = mutableListOf<Pair<Triple<Double, Double, Double>, Triple<Double, Double, Double>>>()
        for (y in listOf(y0, y1)) for (z in listOf(z0, z1)) edges += Triple(x0, y, z) to Triple(x1, y, z)
        for (x in listOf(x0, x1)) for (z in listOf(z0, z1)) edges += Triple(x, y0, z) to Triple(x, y1, z)
        for (x in listOf(x0, x1)) for (y in listOf(y0, y1)) edges += Triple(x, y, z0) to Triple(x, y, z1)
        val total = (x1 - x0 + y1 - y0 + z1 - z0) * 4
        // The spacing spreads max points over all twelve edges and is never below one block. A 3
        // by 3 by 3 box has 36 blocks of edge, so max 18 gives step 2; with two points per edge,
        // the cap then leaves the last edges bare.
        val step = maxOf(1.0, total / max)
        val points = mutableListOf<Triple<Double, Double, Double>>()
        for ((a, b) in edges) {
            val length = maxOf(b.first - a.first, b.second - a.second, b.third - a.third)
            var d = 0.0
            while (d <= length && points.size < max) {
                val t = d / length
                points += Triple(a.first + (b.first - a.first) * t, a.second + (b.second - a.second) * t, a.third + (b.third - a.third) * t)
                d += step
            }
        }
        return points
    }
}
