package dev.servereditor.engine

import dev.servereditor.graph.VarScope
import dev.servereditor.graph.VariableDecl

/**
 * Placeholder tokens that read script variables, registered under [IDENTIFIER].
 *
 * The token is `%servereditor_<scriptId>_<variable>%`.
 */
object VariablePlaceholders {

    const val IDENTIFIER = "servereditor"

    /** Resolve a parameter string to one variable. Longest script id wins, so an underscore belongs
     *  to whichever id it actually ends. Local variables never resolve. */
    fun find(params: String, scripts: Collection<LoadedScript>): Pair<LoadedScript, VariableDecl>? {
        // With ids "a" and "a_b", "a_b_x" tries "a_b" first and reads variable "x"; "a" would read
        // "b_x" instead.
        for (s in scripts.sortedByDescending { it.id.length }) {
            if (!params.startsWith(s.id + "_")) continue
            val d = s.vars[params.substring(s.id.length + 1)] ?: continue
            // A local match does not stop the search, so a shorter id may still resolve.
            if (d.scope != VarScope.LOCAL) return s to d
        }
        return null
    }

    /** The token another script's text uses to read `variable` of `scriptId`. */
    fun name(scriptId: String, variable: String): String = "%${IDENTIFIER}_${scriptId}_${variable}%"
}
