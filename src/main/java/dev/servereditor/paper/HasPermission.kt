package dev.servereditor.paper

import org.bukkit.permissions.Permissible

/** Bound reference to `Permissible::hasPermission`. */
internal class PaperAdapterCommandFiredClosure1x1(private val receiver: Any?) : (String) -> Boolean {
    override fun invoke(p0: String) = (receiver as Permissible).hasPermission(p0)
}
