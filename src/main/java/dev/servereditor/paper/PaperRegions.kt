package dev.servereditor.paper

import org.bukkit.NamespacedKey

/** The PDC key which marks an item as a wand. */
val WAND_TAG: NamespacedKey = NamespacedKey.fromString("server-editor:wand")!!
