package dev.servereditor.engine

/**
 * Money for scripts: the built-in currency or, when Vault and an economy plugin are on the
 * server, theirs.
 */
class Money(saved: SavedVariables, private val vault: () -> EconomyHost?) {
  companion object {
    /** The name of the money variable; it starts with [RESERVED_PREFIX]. */
    const val VARIABLE = "server-editor:money"
    /** Names beginning with this are reserved for the editor's own internal variables. */
    const val RESERVED_PREFIX = "server-editor:"
    /** The largest amount a money block accepts. */
    const val MAX = 1e12
    val BLOCKS = setOf("money_of", "has_money", "give_money", "take_money", "set_money")

    /** A non-negative, finite amount no larger than [MAX]. */
    fun validAmount(n: Double): Boolean = n.isFinite() && n >= 0.0 && n <= MAX
  }

  /** The economy policy: the mode, the currency name and the starting balance. */
  var settings = EconomySettings()
  /**
   * The starting balance is read through a lambda, so a later change to `settings` applies.
   */
  val internal = InternalMoney(saved) { settings.startingBalance }

  /** Which economy holds the money now: "vault" or "internal", null when Vault is required but missing. */
  val provider: String?
    get() = when (settings.mode) {
      EconomyMode.INTERNAL -> "internal"
      // Unlike AUTO, VAULT never falls back to the built-in money.
      EconomyMode.VAULT -> if (vault() != null) "vault" else null
      EconomyMode.AUTO -> if (vault() != null) "vault" else "internal"
    }

  /** The economy balances are read and kept in; null when Vault is required but missing. */
  fun host(): EconomyHost? = when (settings.mode) {
    EconomyMode.INTERNAL -> internal
    EconomyMode.VAULT -> vault()
    // AUTO takes Vault when present, else the built-in economy.
    EconomyMode.AUTO -> vault() ?: internal
  }

  /** The complaint when economy mode vault has no Vault economy; null when well. */
  fun problem(vaultProblem: String): String? = when {
    // Only VAULT mode can complain; AUTO without Vault quietly uses the built-in money.
    settings.mode == EconomyMode.VAULT && vault() == null ->
        "config.yml (plugins/server-editor) says economy mode: vault, and $vaultProblem"
    else -> null
  }

  /** One line telling whose money scripts use. */
  fun describe(economyName: String?): String {
    val currency = settings.currency
    // A null provider means VAULT mode with no Vault economy, which takes the last branch.
    return when (provider) {
      "vault" -> "Money: Vault (${economyName ?: "economy plugin"}), currency name \"$currency\"" +
          if (settings.mode == EconomyMode.AUTO) " (economy mode auto)" else ""
      "internal" -> "Money: built-in (the plugin's own), currency name \"$currency\"" +
          if (settings.mode == EconomyMode.AUTO) " (economy mode auto: no Vault economy found)" else ""
      else ->
          "Money: economy mode vault, but Vault or an economy plugin is not ready: " +
              "scripts that use money will not load"
    }
  }
}
