package dev.servereditor.engine

import java.util.UUID

/**
 * Thrown when the saved values of [player] are needed before they have been loaded.
 */
class PlayerDataNotLoaded(val player: UUID) : RuntimeException(
    "saved values of player $player are not loaded yet",
)
