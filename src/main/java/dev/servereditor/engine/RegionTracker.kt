package dev.servereditor.engine

import java.util.UUID

/**
 * Which regions each player is currently standing in, and the diff of a
 * move between two positions.
 */
class RegionTracker(private val regions: RegionBook) {

    /**
     * Holds region names rather than Region objects, so a region removed since the last move can
     * be noticed and dropped in moved().
     */
    private val inside = HashMap<UUID, Set<String>>()

    /** The regions a move entered and left. [left] is sorted by name. */
    class Change(val entered: List<Region>, val left: List<Region>) {
        val any: Boolean get() = entered.isNotEmpty() || left.isNotEmpty()
    }

    /**
     * Records which regions a player is in without reporting any change.
     */
    fun place(player: UUID, world: String, x: Double, y: Double, z: Double) {
        inside[player] = regions.at(world, x, y, z).map { it.name }.toHashSet()
    }

    /**
     * Records a move and reports what it entered and left. Without a
     * remembered state for the player, the `from` position is measured
     * instead.
     */
    fun moved(
        player: UUID,
        fromWorld: String, fromX: Double, fromY: Double, fromZ: Double,
        toWorld: String, toX: Double, toY: Double, toZ: Double,
    ): Change {
        val stored = inside[player]
        // Remembered names whose region no longer exists are dropped.
        val before = if (stored != null) {
            stored.filterTo(HashSet()) { regions.exists(it) }
        } else {
            // A player never placed is measured at `from`, so their first move reports only what
            // it actually crossed.
            regions.at(fromWorld, fromX, fromY, fromZ).mapTo(HashSet()) { it.name }
        }
        val now = regions.at(toWorld, toX, toY, toZ)
        // The new state is stored before the diff, but the diff reads `before`, which was captured
        // above.
        inside[player] = now.mapTo(HashSet()) { it.name }
        val entered = now.filter { it.name !in before }
        // Uses the names remembered from before, so the region objects are looked up again; a name
        // with no region left is skipped by mapNotNull.
        val left = before.mapNotNull { regions.get(it) }.filter { region -> now.none { it.name == region.name } }.sortedBy { it.name }
        return Change(entered, left)
    }

    fun forget(player: UUID) {
        inside.remove(player)
    }

    /** Drops everyone. */
    fun clear() {
        inside.clear()
    }

    /** Empty for a player the tracker has never seen. */
    fun regionsOf(player: UUID): Set<String> = inside[player] ?: emptySet()
}
