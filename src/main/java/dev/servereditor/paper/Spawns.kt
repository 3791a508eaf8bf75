package dev.servereditor.paper

import org.bukkit.NamespacedKey

/**
 * Stamped on every entity a script spawns, holding the script that spawned it.
 */
val SPAWNED_BY: NamespacedKey = NamespacedKey.fromString("server-editor:spawned_by")!!
