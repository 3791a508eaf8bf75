/*
 * Maps the string ids replace, skip and break to policies, and parse returns null for an unknown
 * id.
 */
package dev.servereditor.engine

enum class IfOccupied(val id: String) {
    REPLACE("replace"),
    SKIP("skip"),
    BREAK("break");

    companion object {
        fun parse(id: String): IfOccupied? = entries.firstOrNull { it.id == id }
    }
}
