package dev.servereditor.engine

import dev.servereditor.graph.Block
import dev.servereditor.graph.SlotDef

/** A run held back on [slot], with the [chain] of blocks it continues with. */
class DeferredRun internal constructor(
    internal val run: Run,
    val slot: SlotDef,
    internal val chain: List<Block>,
) {
    /** True while the run is still waiting. */
    var pending = true
        /**
         * Only the engine clears it, when the part starts or is dropped.
         */
        internal set
}
