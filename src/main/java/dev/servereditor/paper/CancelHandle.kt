/*
 * EventHandle for any Cancellable Bukkit event whose only action is to set the cancelled flag.
 */
package dev.servereditor.paper

import dev.servereditor.engine.EventHandle
import org.bukkit.event.Cancellable

class CancelHandle(private val event: Cancellable) : EventHandle() {
    override fun onCancel() {
        event.isCancelled = true
    }
}
