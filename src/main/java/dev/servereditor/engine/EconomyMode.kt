/*
 * Names where balances live, each by a lowercase id that parse matches.
 */
package dev.servereditor.engine

/**
 * Where balances live.
 */
enum class EconomyMode(val id: String) {
    AUTO("auto"),
    INTERNAL("internal"),
    VAULT("vault"),
    ;

    companion object {
        /**
         * Input is trimmed and lowercased first, so " Vault " gives VAULT; null or unknown text
         * gives null.
         */
        fun parse(s: String?): EconomyMode? = entries.firstOrNull { it.id == s?.trim()?.lowercase() }
    }
}
