@file:JvmName("SlotActionsKt")

package dev.servereditor.engine

import dev.servereditor.graph.VariableDecl

/**
 * A `saved` variable's stored value for [viewer].
 */
fun Engine.savedValue(decl: VariableDecl, viewer: PlayerValue): RtValue =
    savedRead(decl, viewer)
