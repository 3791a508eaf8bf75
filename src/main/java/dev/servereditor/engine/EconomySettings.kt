package dev.servereditor.engine

/**
 * Economy settings: where balances live, the currency name and the balance a player starts with.
 */
data class EconomySettings(
    val mode: EconomyMode = EconomyMode.AUTO,
    val currency: String = "coins",
    val startingBalance: Double = 0.0,
)
