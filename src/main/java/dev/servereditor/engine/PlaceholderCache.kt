package dev.servereditor.engine

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * Resolved placeholder strings, keyed by the player a reading is about and the raw
 * placeholder body. A body not yet filed reads as unavailable.
 */
class PlaceholderCache {
  /**
   * A concurrent map, so filing and reading may happen on different threads.
   */
  private val values = ConcurrentHashMap<String, String>()

  /**
   * With no player the key starts with "-", so all player-less readings of one body share an
   * entry.
   */
  private fun key(player: UUID?, params: String): String = "${player ?: "-"}|$params"

  /** File an answer; null removes it. */
  fun put(player: UUID?, params: String, value: String?) {
    if (value == null) values.remove(key(player, params)) else values[key(player, params)] = value
  }

  /** The answer filed for a body, or null while none is filed. */
  fun get(player: UUID?, params: String): String? = values[key(player, params)]

  fun clear() { values.clear() }

  val size: Int
    get() = values.size
}
