package dev.servereditor.engine

/**
 * Why a spawn was refused, and whether the refusal is [global].
 */
data class SpawnRefusal(val why: String, val global: Boolean)
