package dev.servereditor.engine

import dev.servereditor.graph.SlotDef

import java.util.Locale

const val MENU_CLICK = "menu_click"
const val MENU_CHANGED = "<#d4d4d4>This menu was closed because its script changed: open it again to see the new one."
const val MENU_DISABLED = "<#d4d4d4>This menu was closed because its script was turned off. Please tell a server admin."

private const val MAX_WAIT_TICKS = Int.MAX_VALUE.toLong()
private const val ERROR_FLUSH_TICKS = 20L
private const val COOLDOWN_SWEEP_TICKS = 1200L

/**
 * Message saying that [n] of [what] from this script are already waiting.
 */
fun alreadyWaiting(n: Int, what: String): String =
    if (n == 1) "1 $what of this script is already waiting"
    else "$n ${what}s of this script are already waiting"

/** Quoted "Later, ..." label for a slot, with the first letter of its name lowered. */
fun laterPart(slot: SlotDef): String {
    val name = slot.name
    val lowered = if (name.isEmpty()) name else name[0].toString().lowercase() + name.substring(1)
    return "“Later, $lowered”"
}
