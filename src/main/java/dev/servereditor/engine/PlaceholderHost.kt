package dev.servereditor.engine

/**
 * Resolves a placeholder for the displaying player, or null when there is no answer.
 */
interface PlaceholderHost {
  /**
   * `viewer` is null when no player is doing the displaying.
   */
  fun resolve(viewer: PlayerValue?, placeholder: String): String?
}
