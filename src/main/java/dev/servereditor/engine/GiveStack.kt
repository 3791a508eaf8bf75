package dev.servereditor.engine

/**
 * One resolved item stack to give. [lore] holds one string per line.
 */
data class GiveStack(val material: String, val name: String, val lore: List<String>, val amount: Int)
