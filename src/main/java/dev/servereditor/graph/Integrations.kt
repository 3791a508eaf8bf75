package dev.servereditor.graph

/** The plug-ins a block may require, by their plug-in names. */
object Integrations {
    val NAMES: List<String> = listOf("PlaceholderAPI", "Vault", "WorldGuard")
}
