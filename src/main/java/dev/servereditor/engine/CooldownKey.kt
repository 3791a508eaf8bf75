package dev.servereditor.engine

import java.util.UUID

/**
 * Identifies one cooldown: the script, the cooldown's name and the player.
 */
data class CooldownKey(val scriptId: String, val name: String, val player: UUID)
