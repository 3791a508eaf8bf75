package dev.servereditor.engine

interface WorldGuardHost {
    fun exists(id: String): Boolean
    /**
     * Tests one region against a point; regionsAt returns all regions at a point.
     */
    fun contains(at: LocationValue, id: String): Boolean

    /** The ids of every region containing the point. */
    fun regionsAt(world: String, x: Double, y: Double, z: Double): Set<String>

    /** Whether [player] belongs to region [id]; with [ownerOnly], only owners count. */
    fun isMember(player: PlayerValue, id: String, world: String?, ownerOnly: Boolean): Boolean
}
