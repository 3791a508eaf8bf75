package dev.servereditor.paper

import dev.servereditor.engine.EventHandle
import org.bukkit.Bukkit
import org.bukkit.event.block.BlockPlaceEvent

class BlockPlaceHandle(private val event: BlockPlaceEvent) : EventHandle() {
    override fun onCancel() {
        event.isCancelled = true
    }

    /**
     * On the next tick, puts back the block type recorded for this tick if the place ended up cancelled.
     */
    override fun onFinish() {
        val block = event.blockPlaced
        // Nothing is scheduled when setThisTick returns null.
        val wanted = PaperWorld.setThisTick(block) ?: return
        Bukkit.getScheduler().runTask(
            plugin(),
            Runnable {
                // Checked a tick later, once the event's final cancelled state is known. The block
                // is only rewritten if its type differs.
                if (event.isCancelled && block.type != wanted) block.setType(wanted, true)
            },
        )
    }
}
