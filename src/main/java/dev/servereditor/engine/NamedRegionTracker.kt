package dev.servereditor.engine

import java.util.UUID

/**
 * Which *named* editor regions each player is inside, kept up to date from position sightings.
 *
 * This is the memory that lets `region entered/left` fire for a region you *walk into*, not
 * only one you teleport to: a position sighting reports which regions the player now sits in,
 * and diffing that against what the player was seen in yields the entries and exits.
 *
 * Forgetting a player drops what was remembered for them, so their next sighting starts clean.
 * The plugin feeds it region sets and reads back the entered and left names.
 */
class NamedRegionTracker {
  /** What changed for one mover: the regions entered, and the regions left. */
  class Change(val entered: List<String>, val left: List<String>) {
    val any: Boolean get() = entered.isNotEmpty() || left.isNotEmpty()
  }

  private val inside = HashMap<UUID, Set<String>>()

  /** Set a player's regions without reporting anything. Subsequent [moved] sightings diff
   * against this baseline. */
  fun place(player: UUID, now: Set<String>) {
    inside[player] = now
  }

  /** Note where a player now is, and return what that newly means. Without a remembered place,
   * the diff is taken against `before`. [exists] keeps only the left regions that still exist. */
  fun moved(player: UUID, now: Set<String>, before: () -> Set<String>, exists: (String) -> Boolean): Change {
    // `before` is only asked when nothing is remembered for this player.
    val was = inside[player] ?: before()
    inside[player] = now
    // Only left regions are filtered by `exists`; every entered region is reported.
    return Change(
        entered = (now - was).sorted(),
        left = (was - now).filter(exists).sorted(),
    )
  }

  /**
   * The next `moved` for this player diffs against `before` again.
   */
  fun forget(player: UUID) { inside.remove(player) }

  fun clear() { inside.clear() }

  /** The editor regions a player was last seen in, empty when never seen. */
  fun regionsOf(player: UUID): Set<String> = inside[player].orEmpty()
}
