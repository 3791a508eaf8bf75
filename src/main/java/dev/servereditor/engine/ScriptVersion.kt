package dev.servereditor.engine

/** The last version number given to a script, and the SHA-256 of the text that got it. */
data class ScriptVersion(val version: Int, val sha256: String)
