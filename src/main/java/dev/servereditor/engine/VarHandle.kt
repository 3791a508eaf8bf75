package dev.servereditor.engine

import dev.servereditor.graph.VariableDecl

/** A variable declaration together with the player it belongs to, if any. */
data class VarHandle(val decl: VariableDecl, val player: PlayerValue?)
