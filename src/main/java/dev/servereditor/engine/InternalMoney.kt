package dev.servereditor.engine

import dev.servereditor.graph.TypeRef
import dev.servereditor.graph.ValueType

import java.util.UUID

/**
 * The economy with no plugin in it. Balances are stored as saved variables ([SavedVariables]).
 */
class InternalMoney(
    private val saved: SavedVariables,
    /** Starting balance, read each time it is needed. */
    private val starting: () -> Double,
) : EconomyHost {
    private val type = TypeRef(ValueType.NUMBER)

    override fun balance(player: PlayerValue): Double = balance(player.uuid)

    // A player with no saved balance has the starting balance.
    fun balance(player: UUID): Double =
        (saved.get(player, Money.VARIABLE, type) as NumberValue?)?.value ?: starting()

    override fun deposit(player: PlayerValue, amount: Double): String? {
        val now = balance(player)
        // A deposit that would pass Money.MAX is refused whole, not capped, and the balance stays
        // unchanged.
        if (now + amount > Money.MAX) return "a balance can be at most ${Values.display(NumberValue(Money.MAX))}"
        set(player.uuid, now + amount)
        return null
    }

    override fun withdraw(player: PlayerValue, amount: Double): Boolean {
        val now = balance(player)
        // There is no overdraft: a withdrawal larger than the balance changes nothing.
        if (now < amount) return false
        set(player.uuid, now - amount)
        return true
    }

    override fun set(player: PlayerValue, amount: Double): String? {
        if (!Money.validAmount(amount)) return "a balance must be 0 to ${Values.display(NumberValue(Money.MAX))}"
        set(player.uuid, amount)
        return null
    }

    /** Stores the balance rounded to cents. */
    private fun set(player: UUID, value: Double) {
        // For example, 2.346 becomes 234.6, which rounds to 235 and is stored as 2.35.
        saved.set(player, Money.VARIABLE, type, NumberValue(Math.round(value * 100) / 100.0))
    }
}
