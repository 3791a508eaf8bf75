/*
 * Adapts a Bukkit Permissible into a plain string predicate, so permission checks can be passed
 * around as functions.
 */
package dev.servereditor.paper

import org.bukkit.permissions.Permissible

/** Bound reference to `Permissible::hasPermission`. */
internal class HasPermission(private val permissible: Permissible) : (String) -> Boolean {
    override fun invoke(permission: String) = permissible.hasPermission(permission)
}
