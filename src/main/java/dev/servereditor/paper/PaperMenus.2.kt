package dev.servereditor.paper

import org.bukkit.NamespacedKey

/** The PDC key which marks an item as a menu item. */
val MENU_ITEM: NamespacedKey = NamespacedKey.fromString("server-editor:menu_item")!!
