/*
 * Turns a menu title string into an Adventure component by parsing it as MiniMessage markup.
 */
package dev.servereditor.paper

import net.kyori.adventure.text.Component
import net.kyori.adventure.text.minimessage.MiniMessage

/**
 * Holds no state; each call parses the title anew.
 */
object PaperMenusTitles {
	/** Parses a title as MiniMessage. */
	fun render(title: String): Component = MiniMessage.miniMessage().deserialize(title)
}
