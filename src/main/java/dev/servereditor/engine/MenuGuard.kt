package dev.servereditor.engine

/**
 * The menu click rules, as pure decisions the engine applies. Only clicks by the menu's
 * owner on a still-open menu, inside the menu's own slots, reach the script.
 */
object MenuGuard {
    /** All menu-window events are cancelled. */
    const val CANCEL_EVERYTHING = true

    /** The slot as the script sees it, or null when the event must be ignored. */
    fun scriptSlot(rawSlot: Int, menuSize: Int, byOwner: Boolean, stillOpen: Boolean): Int? {
        // Clicks by others or on a closed menu never reach the script.
        if (!byOwner || !stillOpen) return null
        // For size 27, raw slots 0..26 pass and anything else is ignored.
        return if (rawSlot in 0..<menuSize) rawSlot else null
    }
}
