package dev.servereditor.engine

/**
 * Turning the drops from `allow pickup` into the actor's inventory, or onto their feet where
 * none fits, with the amounts that got delivered told apart from the ones that dropped.
 */
internal object Pickup {
  /** What one delivery did: units that fit the inventory, and units that fell on the floor. */
  class Delivery(val stored: Int, val dropped: Int) {
    val total: Int
      get() = stored + dropped
  }

  /**
   * Try to add each drop with a positive amount; whatever does not fit lands on the floor beside
   * the player. `stored + dropped` is the sum of those positive amounts.
   */
  fun <S> deliver(
      drops: List<S>,
      amount: (S) -> Int,
      add: (S) -> S?,
      dropAtFeet: (S) -> Unit,
  ): Delivery {
    var stored = 0
    var dropped = 0
    for (drop in drops) {
      val asked = amount(drop)
      // Drops with zero or negative amounts are skipped and counted neither stored nor dropped.
      if (asked <= 0) continue
      // `add` hands back what did not fit (null: everything fit); its amount is clamped to the
      // asked one.
      val left = add(drop)
      // Asked 10, leftover reporting 12: clamped to 10, so 0 stored and 10 dropped. A negative
      // leftover counts as 0.
      val leftover = if (left == null) 0 else amount(left).coerceIn(0, asked)
      stored += asked - leftover
      // A leftover stack with amount 0 is not dropped.
      if (left != null && leftover > 0) {
        dropAtFeet(left)
        dropped += leftover
      }
    }
    return Delivery(stored, dropped)
  }
}
