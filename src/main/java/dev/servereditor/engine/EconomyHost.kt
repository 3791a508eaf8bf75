package dev.servereditor.engine

/**
 * Money, as the server sees it.
 */
interface EconomyHost {
    fun balance(player: PlayerValue): Double

    /** Null on success, otherwise why it failed. */
    fun deposit(player: PlayerValue, amount: Double): String?

    /** False when the withdrawal is refused. */
    fun withdraw(player: PlayerValue, amount: Double): Boolean

    /**
     * Deposits or withdraws the difference. For example, a balance of 30 set to 50 deposits 20. An
     * equal amount does nothing.
     */
    fun set(player: PlayerValue, amount: Double): String? {
        val now = balance(player)
        return when {
            amount > now -> deposit(player, amount - now)
            amount < now -> if (withdraw(player, now - amount)) null else "the economy plugin refused to take the money"
            else -> null
        }
    }
}
