package dev.servereditor.paper.integrations

import dev.servereditor.engine.EconomyHost
import dev.servereditor.engine.PlayerValue
import net.milkbowl.vault.economy.Economy
import org.bukkit.Bukkit
import org.bukkit.Server

/**
 * Adapter from Vault's `Economy` to the platform-agnostic [EconomyHost].
 *
 * A server has an `Economy` only when some plugin registered one, so [find]
 * returns null on servers without an economy.
 */
class VaultBridge(private val eco: Economy) : EconomyHost {

    val economyName: String get() = eco.name

    /**
     * Vault's calls take an OfflinePlayer. The online instance is preferred when the player is
     * connected.
     */
    private fun who(p: PlayerValue) = Bukkit.getPlayer(p.uuid) ?: Bukkit.getOfflinePlayer(p.uuid)

    override fun balance(player: PlayerValue): Double = eco.getBalance(who(player))

    override fun deposit(player: PlayerValue, amount: Double): String? {
        val r = eco.depositPlayer(who(player), amount)
        if (r.transactionSuccess()) return null
        // EconomyResponse reports failure as a message, not an exception; fall
        // back to a generic reason when the provider gave none.
        val message = r.errorMessage
        return if (!message.isNullOrBlank()) message else "the economy refused"
    }

    /**
     * Unlike deposit, a withdrawal failure carries no reason, only the success flag.
     */
    override fun withdraw(player: PlayerValue, amount: Double): Boolean {
        val r = eco.withdrawPlayer(who(player), amount)
        return r.transactionSuccess()
    }

    companion object {
        /** The live economy on this server, or null when nothing registered one. */
        fun find(server: Server): VaultBridge? {
            // When several plugins registered an Economy, Bukkit returns the highest-priority
            // registration.
            val registration = server.servicesManager.getRegistration(Economy::class.java)
            return registration?.provider?.let { VaultBridge(it) }
        }
    }
}
