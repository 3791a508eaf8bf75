/*
 * Two NamespacedKeys under the server-editor namespace, each parsed once and made non-null with
 * !!.
 */
package dev.servereditor.paper

import org.bukkit.NamespacedKey

val HOLOGRAM_KEY = NamespacedKey.fromString("server-editor:hologram")!!
val HOLOGRAM_SPEC = NamespacedKey.fromString("server-editor:hologram_spec")!!
