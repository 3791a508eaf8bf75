package dev.servereditor.engine

import dev.servereditor.graph.Block

/**
 * One frame of the execution stack: a block chain being walked.
 *
 * - [pc] is the next block to execute.
 * - [state] is the in-flight async state of the block at pc (null when idle).
 * - [iterations] counts loop re-entries of the block at pc.
 *
 * [advance] moves to the next block and clears [state] and [iterations].
 */
class Frame(
    val chain: List<Block>,
    val provided: Map<String, RtValue>,
    val again: Boolean,
    val stop: Boolean = false
) {
    var pc: Int = 0
    var state: Any? = null
    var iterations: Int = 0

    /**
     * Clearing state and iterations keeps the next block from inheriting the previous block's
     * async state or loop count.
     */
    fun advance() {
        pc++
        state = null
        iterations = 0
    }
}
