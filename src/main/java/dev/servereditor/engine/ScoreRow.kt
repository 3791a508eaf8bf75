package dev.servereditor.engine

import java.util.UUID

/** One leaderboard entry: a player, their last known name if any, and their score. */
data class ScoreRow(val owner: UUID, val name: String?, val score: Double)
