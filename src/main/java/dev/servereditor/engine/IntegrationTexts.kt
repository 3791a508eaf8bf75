package dev.servereditor.engine

import dev.servereditor.graph.BlockDef

/**
 * User-facing sentences about the plugins that blocks depend on.
 */
object IntegrationTexts {
    /** Vault is installed without an economy plugin. */
    const val VAULT_NO_ECONOMY =
        "Vault is installed, but no economy plugin is: install one (for example EssentialsX) and restart the server."

    /** WorldGuard is installed but did not start. */
    const val WORLDGUARD_NOT_STARTED =
        "WorldGuard is installed but did not start (it needs WorldEdit; see the server log)."

    fun notStarted(name: String) = "$name is installed but did not start; see the server log."

    /** What a block needs from the server, in words. */
    private fun needs(name: String) = when (name) {
        "Vault" -> "Vault and an economy plugin"
        "WorldGuard" -> "the WorldGuard plugin"
        else -> "the $name plugin"
    }

    /** The install advice for a plugin that is not there at all. */
    private fun install(name: String) = when (name) {
        "WorldGuard" -> "Install WorldGuard (with WorldEdit, which it needs)"
        "Vault" -> "Install Vault and an economy plugin (for example EssentialsX)"
        else -> "Install $name"
    }

    /**
     * The message for a block whose plugin is missing or not ready, with what to do about it.
     */
    fun missing(def: BlockDef, state: IntegrationState): String {
        // For a block displayed as “Pay” with state name "Vault", this gives “Pay” needs Vault and
        // an economy plugin.
        val what = "“${def.displayName}” needs ${needs(state.name)}"
        // An installed plugin that is not ready gets its problem, or the generic not-started
        // sentence. A plugin that is not installed gets install, restart and reload advice
        // instead.
        return if (state.installed) {
            val why = state.problem ?: notStarted(state.name)
            "$what. $why"
        } else {
            "$what, and ${state.name} is not installed on this server. ${install(state.name)}, " +
                "restart the server, then run /servereditor reload."
        }
    }
}
