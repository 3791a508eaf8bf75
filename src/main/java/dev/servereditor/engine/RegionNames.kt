package dev.servereditor.engine

import dev.servereditor.graph.Validator

/** The rule for region names: a-z 0-9 _ -, up to 32 characters. */
object RegionNames {
    fun valid(name: String): Boolean = Validator.MENU_ID.matches(name)
}
